/*
 * Renders a Markdown string as Compose UI. MarkdownView parses the text into blocks, and MdBlock
 * sends each block to a heading, paragraph, list, table, code or rule layout. Inline spans in
 * every block kind except code go through markdownAnnotated, which turns each span's bold, italic
 * and code flags into one SpanStyle. MdBlock builds a shared 15sp body style and hands it to
 * MdListView, which calls itself for child lists. MdTable lays cells out as equal-width weighted
 * columns.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevia.app.data.Markdown

// A small, theme-aware Markdown renderer that turns the parsed document into Compose Text blocks.

private val CodeBg = Color(0xFFF0F0F3)   // faint tint for inline/fenced code blocks

/** Inline markdown → [AnnotatedString]. */
fun markdownAnnotated(spans: List<Markdown.Span>): AnnotatedString = buildAnnotatedString {
    // Each span gets its own pushStyle with a matching pop, so one span's style never carries into
    // the next. Flags combine: a bold code span becomes SemiBold, monospace and 13sp on the tinted
    // background.
    for (s in spans) {
        // Null and Unspecified fields leave the enclosing Text style in force, so a plain span
        // keeps the caller's size, weight and family.
        pushStyle(
            SpanStyle(
                fontWeight = if (s.bold) FontWeight.SemiBold else null,
                fontStyle = if (s.italic) FontStyle.Italic else null,
                fontFamily = if (s.code) FontFamily.Monospace else null,
                background = if (s.code) CodeBg else Color.Unspecified,
                fontSize = if (s.code) 13.sp else TextUnit.Unspecified,
            ),
        )
        append(s.text)
        pop()
    }
}

@Composable
fun MarkdownView(text: String, modifier: Modifier = Modifier, color: Color = Palette.ink) {
    // Parsing is keyed on text, so recomposing with the same string reuses the block list, and
    // only a new string is parsed again.
    val blocks = remember(text) { Markdown.parse(text) }
    Column(modifier.testTag("markdown"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        blocks.forEach { MdBlock(it, color) }
    }
}

@Composable
private fun MdBlock(block: Markdown.Block, color: Color) {
    // This style is built on every call and is used by paragraphs, code blocks and all list
    // levels.
    val body = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp, lineHeight = 22.sp)
    // Code blocks show block.text as-is, with no inline parsing. The clip comes before the
    // background so the tint gets rounded corners, and horizontalScroll lets long lines run past
    // the width.
    when (block) {
        is Markdown.Block.Heading -> {
            // Level 1 gets titleLarge at 19sp and level 2 gets bold titleMedium at 17sp. Any other
            // level, including 3 and up, falls back to plain titleMedium.
            val size = when (block.level) {
                1 -> MaterialTheme.typography.titleLarge.copy(fontSize = 19.sp, lineHeight = 25.sp)
                2 -> MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp, fontWeight = FontWeight.Bold)
                else -> MaterialTheme.typography.titleMedium
            }
            Text(
                markdownAnnotated(block.spans),
                color = color,
                style = size,
                modifier = Modifier.padding(top = if (block.level == 1) 4.dp else 2.dp),
            )
        }
        is Markdown.Block.Paragraph ->
            Text(markdownAnnotated(block.spans), color = color, style = body)
        is Markdown.Block.MdList -> MdListView(block, color, body, nested = false)
        is Markdown.Block.Table -> MdTable(block, color)
        is Markdown.Block.Code ->
            Text(
                block.text,
                color = color,
                style = body.copy(fontSize = 13.sp, fontFamily = FontFamily.Monospace, lineHeight = 19.sp),
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(CodeBg)
                    .horizontalScroll(rememberScrollState())
                    .padding(12.dp),
            )
        // Rule is matched without `is`, so it is a single object and not a class; it draws a 1dp
        // full-width line.
        Markdown.Block.Rule ->
            Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(Palette.line)
                .testTag("md_rule"))
    }
}

/** List with optional ordered numbering and nested sub-lists. */
@Composable
private fun MdListView(list: Markdown.Block.MdList, color: Color, body: TextStyle, nested: Boolean) {
    // Nested lists indent 18dp while the top level indents only 2dp. Because each level is a
    // Column inside the one above, the indents add up at every deeper level.
    Column(
        Modifier.padding(start = if (nested) 18.dp else 2.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        list.items.forEachIndexed { i, item ->
            Row(verticalAlignment = Alignment.Top) {
                // The marker box is 22dp tall, the same as the body lineHeight, so the centred
                // marker lines up with the item's first text line.
                Box(
                    Modifier.width(if (list.ordered) 24.dp else 16.dp).height(22.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    if (list.ordered) {
                        // Numbers count up from list.start, so with start = 3 the third item (i =
                        // 2) shows "5.".
                        Text(
                            "${list.start + i}.",
                            color = Palette.muted,
                            style = body.copy(fontWeight = FontWeight.SemiBold),
                        )
                    } else {
                        // Nested bullets are 5dp and Palette.faint; top-level bullets are 6dp and
                        // Palette.ink.
                        Box(
                            Modifier.size(if (nested) 5.dp else 6.dp).clip(CircleShape)
                                .background(if (nested) Palette.faint else Palette.ink),
                        )
                    }
                }
                // weight(1f) gives the text everything left after the fixed marker width, so long
                // items wrap beside the marker rather than under it.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Text(markdownAnnotated(item.spans), color = color, style = body)
                    // A child list is drawn under its item's text with nested = true, and nesting
                    // goes as deep as the parsed children go.
                    item.children?.let { MdListView(it, color, body, nested = true) }
                }
            }
        }
    }
}

@Composable
private fun MdTable(table: Markdown.Block.Table, color: Color) {
    val cols = table.columns
    // With zero columns the function returns before drawing anything, so no border or empty box
    // appears.
    if (cols == 0) return
    val shape = RoundedCornerShape(14.dp)
    val cell = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp, lineHeight = 18.sp)

    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, Palette.line, shape)
            .testTag("md_table"),
    ) {
        table.header?.let { hdr ->
            Row(Modifier.fillMaxWidth().background(Palette.surface), verticalAlignment = Alignment.Top) {
                for (i in 0 until cols) {
                    // getOrElse fills a short header with empty cells, so it still yields cols
                    // cells. Cells past cols are never read, which keeps every row aligned.
                    Text(
                        markdownAnnotated(hdr.getOrElse(i) { emptyList() }),
                        color = color,
                        style = cell.copy(fontWeight = FontWeight.SemiBold),
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                    )
                }
            }
        }
        // A divider goes before each row except the first row of a headerless table. This puts one
        // line between the header and the body and between rows, but never above the top line.
        table.rows.forEachIndexed { ri, row ->
            if (ri > 0 || table.header != null) {
                Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.line))
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Each cell has weight 1f, so in a 3-column table every cell takes a third of the
                // width whatever its content.
                for (i in 0 until cols) {
                    Text(
                        markdownAnnotated(row.getOrElse(i) { emptyList() }),
                        color = color,
                        style = cell,
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                    )
                }
            }
        }
    }
}
