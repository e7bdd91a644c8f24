/*
 * Renders the expanded body of a caller card as a vertically scrolling column whose height is
 * capped by the caller. Until the caller info is complete it shows only a placeholder. After that
 * it shows up to three titled sections (talk history, notes and details), each only when its list
 * has entries. The same nowSec value is passed to every timeAgo call, so all relative times in one
 * render use one reference instant.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.talvevia.app.data.CallLogic
import com.talvevia.app.data.CallerInfo
import com.talvevia.app.data.CallerLogic
import com.talvevia.app.data.timeAgo

/** Caller details shown when the card is expanded. Anything tall scrolls inside itself,
 *  capped at [maxExpandedHeight]. */
@Composable
internal fun CallerDetailsContent(maxExpandedHeight: Dp, info: CallerInfo, nowSec: Long) {
    // heightIn comes before verticalScroll so the scroll viewport is capped, while the padding
    // comes after it so the padding scrolls along with the content.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = maxExpandedHeight)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp)
            .testTag("caller_details"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // An incomplete info shows a single 90dp placeholder instead of any section, so partial
        // data is never displayed.
        if (!info.complete) {
            Placeholder(Modifier.fillMaxWidth().height(90.dp))
        } else {
            if (info.calls.isNotEmpty()) {
                // The second Section argument is a header summary: the stats line for history and
                // the note count for notes, while Details passes none.
                Section("Talk history", CallerLogic.statsLine(info.stats)) { TalkHistoryContent(info, nowSec) }
            }
            if (info.notes.isNotEmpty()) {
                Section("Notes", info.notes.size.toString()) { NotesContent(info, nowSec) }
            }
            if (info.facts.isNotEmpty()) {
                Section("Details") { DetailsContent(info) }
            }
        }
        // With the 14dp spacing this leaves 16dp below the last section (14 + 2), matching the
        // 16dp top padding.
        Spacer(Modifier.height(2.dp))
    }
}

/** The latest calls, with the rest counted. */
@Composable
private fun TalkHistoryContent(info: CallerInfo, nowSec: Long) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        info.calls.forEach { c ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the text column the remaining width, so the outcome badge sits
                // at the row's right end.
                Column(Modifier.weight(1f)) {
                    Text(CallLogic.title(c), style = MaterialTheme.typography.bodyMedium)
                    // Null parts are dropped before joining, and a duration of zero or less is
                    // dropped too, so a 0-second call shows only the time ago and the caller.
                    Text(
                        listOfNotNull(timeAgo(c.createdAt, nowSec), c.duration?.takeIf { it > 0 }?.let(CallLogic::duration), c.by)
                            .joinToString(" · "),
                        color = Palette.faint, style = MaterialTheme.typography.bodySmall,
                    )
                    if (c.note.isNotBlank()) Text(c.note, color = Palette.muted, style = MaterialTheme.typography.bodySmall)
                }
                c.outcome?.let { OutcomeBadge(it) }
            }
        }
        // earlierCalls counts calls not in the list, so a value of 3 shows "+3 earlier" and 0
        // shows nothing.
        if (info.earlierCalls > 0) {
            Text("+${info.earlierCalls} earlier", color = Palette.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Notes, important first. */
@Composable
private fun NotesContent(info: CallerInfo, nowSec: Long) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        info.notes.forEach { n ->
            Column {
                // Notes keep the order of info.notes, and important ones are marked with a star
                // prefix.
                Text((if (n.important) "★ " else "") + n.body, style = MaterialTheme.typography.bodyMedium)
                // A null author drops out, leaving just the time ago.
                Text(listOfNotNull(n.author, timeAgo(n.createdAt, nowSec)).joinToString(" · "),
                    color = Palette.faint, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Each fact is destructured into a label and a value and shown as one labeled row, in list order.
 */
@Composable
private fun DetailsContent(info: CallerInfo) {
    Column { info.facts.forEach { (label, value) -> LabeledValue(label, value) } }
}
