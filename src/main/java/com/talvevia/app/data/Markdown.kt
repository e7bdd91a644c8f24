package com.talvevia.app.data

/**
 * A small, dependency-free Markdown parser for the useful subset the app
 * renders — headings, paragraphs, bullet/ordered lists (nested), tables, block
 * quotes, fenced + inline code, horizontal rules, and bold/italic/links.
 */
object Markdown {

    sealed interface Block {
        data class Heading(val level: Int, val spans: List<Span>) : Block
        data class Paragraph(val spans: List<Span>) : Block
        data class Code(val text: String) : Block
        data class MdList(val ordered: Boolean, val start: Int, val items: List<ListItem>) : Block
        data class Table(val header: List<List<Span>>?, val rows: List<List<List<Span>>>) : Block {
            /**
             * Rows may have different lengths. For a 2-cell header and a 3-cell row, columns is 3.
             */
            val columns: Int get() = maxOf(header?.size ?: 0, rows.maxOfOrNull { it.size } ?: 0)
        }
        data object Rule : Block
    }

    /**
     * A formatted run of text; `bold`/`italic`/`code` are independent flags so
     * nested emphasis keeps both styles.
     */
    data class Span(val text: String, val bold: Boolean = false, val italic: Boolean = false, val code: Boolean = false)

    /** One list item: its text plus, optionally, a nested list beneath it. */
    data class ListItem(val spans: List<Span>, val children: Block.MdList? = null)

    private val headingRe = Regex("""^\s{0,3}(#{1,6})\s+(.*?)(?:\s+#+)?\s*$""")
    private val emptyHeadingRe = Regex("""^\s{0,3}#{1,6}\s*$""")
    private val ruleRe = Regex("""^\s{0,3}([-*_])(\s*\1){2,}\s*$""")
    private val itemRe = Regex("""^(\s*)([-*+]|\d{1,9}[.)])\s+(.*)$""") // [1]=indent [2]=marker [3]=text
    private val separatorCellRe = Regex("""^\s*:?-{1,}:?\s*$""")

    fun parse(text: String): List<Block> {
        /**
         * CRLF and lone CR are normalised first so every later check sees only '\n' line ends.
         */
        val lines = text.replace("\r\n", "\n").replace('\r', '\n').split('\n')
        val out = ArrayList<Block>()
        val paraBuf = ArrayList<String>()

        fun flushPara() {
            if (paraBuf.isNotEmpty()) {
                out.add(Block.Paragraph(inline(paraBuf.joinToString("\n"))))
                paraBuf.clear()
            }
        }

        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val trimmed = line.trim()

            when {
                trimmed.isEmpty() -> { flushPara(); i++ }

                trimmed.startsWith("```") -> {
                    flushPara()
                    val code = ArrayList<String>()
                    i++
                    while (i < lines.size && !lines[i].trim().startsWith("```")) { code.add(lines[i]); i++ }
                    // Steps past the closing fence. An unclosed fence takes the rest of the
                    // document as code, and i then overshoots by one, which still ends the loop.
                    i++ // closing fence (no-op at EOF)
                    out.add(Block.Code(code.joinToString("\n")))
                }

                // A bare "#" or "##  " is dropped, so it never becomes an empty Heading or
                // paragraph text.
                emptyHeadingRe.matches(line) -> { flushPara(); i++ }

                headingRe.matches(line) -> {
                    flushPara()
                    val m = headingRe.find(line)!!
                    // Levels above 3 are clamped, so "#####" renders as level 3.
                    out.add(Block.Heading(minOf(m.groupValues[1].length, 3), inline(m.groupValues[2])))
                    i++
                }

                // Checked before list items, because "- - -" also matches itemRe.
                ruleRe.matches(line) -> { flushPara(); out.add(Block.Rule); i++ }

                trimmed.startsWith("|") -> {
                    flushPara()
                    val rows = ArrayList<String>()
                    while (i < lines.size && lines[i].trim().startsWith("|")) { rows.add(lines[i].trim()); i++ }
                    out.add(table(rows))
                }

                itemRe.matches(line) -> {
                    flushPara()
                    val (list, next) = list(lines, i)
                    out.add(list)
                    i = next
                }

                trimmed.startsWith(">") -> {
                    // Quote lines lose their '>' and join the current paragraph; no quote block is
                    // built.
                    paraBuf.add(trimmed.removePrefix(">").trim()) // subsumed into a paragraph
                    i++
                }

                else -> { paraBuf.add(trimmed); i++ }
            }
        }
        flushPara()
        return out
    }

    // ---- lists (nesting) ----

    private fun indentOf(s: String): Int {
        var i = 0
        // A tab counts as 4 columns, so "\t- x" and "    - x" nest the same way.
        for (c in s) { when (c) { '\t' -> i += 4; ' ' -> i++; else -> return i } }
        return i
    }

    private fun isOrdered(marker: String) = marker.first().isDigit()

    /**
     * Parse a (possibly nested) list starting at [from]. Returns the list and the
     * index of the first line not consumed. A blank line ends the list only when
     * it is followed by an unindented line that is not a list item.
     */
    private fun list(lines: List<String>, from: Int): Pair<Block.MdList, Int> {
        val first = itemRe.find(lines[from])!!
        val baseIndent = indentOf(first.groupValues[1])
        val ordered = isOrdered(first.groupValues[2])
        // "12." or "12)" gives start 12. The 1-9 digit limit in itemRe keeps the number within
        // Int.
        val start = if (ordered) first.groupValues[2].dropLast(1).toIntOrNull() ?: 1 else 1

        // Each top-level item: its text lines and optional nested children.
        val itemRaw = ArrayList<Pair<StringBuilder, ArrayList<StringBuilder>>>()
        // Per item (by index): whether its nested list is numbered, and its start number.
        val childKind = HashMap<Int, Pair<Boolean, Int>>()
        var i = from
        var lastBlank = false

        // Whether a non-item [line] ends the list; indented lines continue the last item.
        fun shouldStop(line: String, inChild: Boolean): Boolean {
            if (itemRaw.isEmpty()) return true
            if (inChild) return false // indented under a nested item — always part of it
            // Right after a blank line, any unindented non-item line ends the list. Without a
            // blank line, only a line that starts a block ends it; other text continues the item.
            return lastBlank || looksLikeBlock(line)
        }

        while (i < lines.size) {
            val line = lines[i]
            if (line.isBlank()) {
                lastBlank = true
                i++
                continue
            }
            // A rule such as "* * *" ends the list rather than becoming an item.
            val m = if (ruleRe.matches(line)) null else itemRe.find(line)
            if (m != null) {
                val ind = indentOf(m.groupValues[1])
                val ord = isOrdered(m.groupValues[2])
                // One column of slack, so an item indented one space more than the first still
                // counts as top-level.
                if (ind <= baseIndent + 1) {
                    // Switching between bullet and numbered markers at the same depth ends this
                    // list, and the main loop starts a new one.
                    if (ord != ordered) break // a different list starts here
                    itemRaw.add(StringBuilder(m.groupValues[3].trim()) to ArrayList())
                } else if (itemRaw.isNotEmpty()) {
                    val children = itemRaw.last().second
                    if (children.isEmpty()) {
                        val childOrdered = isOrdered(m.groupValues[2])
                        childKind[itemRaw.lastIndex] = childOrdered to (if (childOrdered) m.groupValues[2].dropLast(1).toIntOrNull() ?: 1 else 1)
                    }
                    children.add(StringBuilder(m.groupValues[3].trim()))
                }
                // else: a nested item with no parent — ignore
                lastBlank = false
                i++
            } else {
                val indented = indentOf(line) > baseIndent
                if (shouldStop(line, indented)) break
                // shouldStop returns true while itemRaw is empty, so last() cannot throw here.
                val last = itemRaw.last()
                // Continuation text goes to the last nested item if there is one, otherwise to the
                // top-level item.
                val tail = last.second.lastOrNull() ?: last.first
                tail.append('\n').append(line.trim())
                lastBlank = false
                i++
            }
        }
        // Trailing blank lines are given back, so the caller handles them as blanks.
        while (i > from && lines[i - 1].isBlank()) i--
        val items = itemRaw.mapIndexed { n, (text, children) ->
            val (childOrdered, childStart) = childKind[n] ?: (false to 1)
            ListItem(
                inline(text.toString()),
                children.takeIf { it.isNotEmpty() }?.let {
                    Block.MdList(childOrdered, childStart, it.map { s -> ListItem(inline(s.toString())) })
                },
            )
        }
        // The returned index is always past `from`, so the caller's loop always advances.
        return Block.MdList(ordered, start, items) to maxOf(i, from + 1)
    }

    /** True if [line] starts a new block rather than a continuation of the current item. */
    private fun looksLikeBlock(line: String): Boolean {
        val t = line.trim()
        return t.startsWith("#") || t.startsWith("|") || t.startsWith("```") || t.startsWith(">") || ruleRe.matches(line)
    }

    // ---- tables ----

    private fun cells(row: String): List<String> {
        var s = row.trim()
        if (s.startsWith("|")) s = s.substring(1)
        // A trailing "\|" is an escaped pipe, not the row border, so it is kept.
        if (s.endsWith("|") && !s.endsWith("\\|")) s = s.dropLast(1)
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var j = 0
        while (j < s.length) {
            val c = s[j]
            // "\|" becomes a literal '|' inside the cell instead of splitting it.
            if (c == '\\' && j + 1 < s.length && s[j + 1] == '|') { cur.append('|'); j += 2; continue }
            if (c == '|') { out.add(cur.toString().trim()); cur.setLength(0) } else cur.append(c)
            j++
        }
        out.add(cur.toString().trim())
        return out
    }

    private fun isSeparator(row: String): Boolean {
        val c = cells(row)
        return c.isNotEmpty() && c.all { separatorCellRe.matches(it) }
    }

    private fun table(rows: List<String>): Block.Table {
        // A header exists only when the second row is a separator such as "|---|:-:|".
        val hasHeader = rows.size >= 2 && isSeparator(rows[1])
        val header = if (hasHeader) cells(rows[0]).map { inline(it) } else null
        // Separator rows in the body are discarded.
        val body = rows.drop(if (hasHeader) 2 else 0).filter { !isSeparator(it) }
        return Block.Table(header, body.map { r -> cells(r).map { inline(it) } })
    }

    // ---- inline ----

    fun inline(text: String): List<Span> {
        val raw = ArrayList<Span>()
        parseInline(text, bold = false, italic = false, out = raw)
        return merge(raw)
    }

    /** Coalesce adjacent spans with identical flags and drop empties. */
    private fun merge(spans: List<Span>): List<Span> {
        val out = ArrayList<Span>()
        for (s in spans) {
            if (s.text.isEmpty()) continue
            val last = out.lastOrNull()
            // Adjacent spans with the same flags merge; "a" + "b" (both bold) becomes one "ab"
            // span.
            if (last != null && last.bold == s.bold && last.italic == s.italic && last.code == s.code) {
                out[out.size - 1] = last.copy(text = last.text + s.text)
            } else {
                out.add(s)
            }
        }
        return out
    }

    /**
     * Recursive descent: parse inline runs, letting text that shares a span's
     * style recurse so bold/italic/links nest in any order. Underscore emphasis
     * is only allowed at a word boundary, so `snake_case_name` stays literal.
     * Unmatched markers fall through as literal text.
     */
    private fun parseInline(s: String, bold: Boolean, italic: Boolean, out: MutableList<Span>) {
        val buf = StringBuilder()

        fun isWord(c: Char?) = c != null && c.isLetterOrDigit()
        // Find a closing marker that isn't intra-word for underscore emphasis.
        fun closing(from: Int, marker: String): Int {
            var e = s.indexOf(marker, from)
            while (e >= 0) {
                // In a run of three, "**" closes with the last two, so "***a***" keeps "*a*" inside.
                if (marker.length == 2 && s.getOrNull(e + 2) == marker[0]) e++
                val prev = s.getOrNull(e - 1)
                val next = s.getOrNull(e + marker.length)
                // A single marker directly followed by the same character belongs to a "**" or
                // "__" pair, so it cannot close a single-marker run.
                val boldRun = marker.length == 1 && next == marker[0]
                // The closer must leave non-empty content and follow a non-space, so "* a *" stays
                // literal.
                if (e > from && prev != null && !prev.isWhitespace() &&
                    !boldRun && !(marker[0] == '_' && isWord(next))
                ) return e
                // Skip past a doubled marker when looking for a single one.
                e = s.indexOf(marker, if (boldRun) e + 2 else e + 1)
            }
            return -1
        }
        // Whether an emphasis marker can open: non-space after it, and for `_` no word char before it.
        fun canOpen(c: Char, prev: Char?, nxt: Char?) =
            nxt != null && !nxt.isWhitespace() && (c == '*' || !isWord(prev))

        var i = 0
        while (i < s.length) {
            val c = s[i]
            val nxt = s.getOrNull(i + 1)

            // Only these punctuation characters can be escaped; any other backslash stays as
            // written.
            if (c == '\\' && nxt != null && nxt in "\\`*_[]()#|>-+.!") { buf.append(nxt); i += 2; continue }

            // Inline code — content is literal (no further parsing).
            if (c == '`') {
                val e = s.indexOf('`', i + 1)
                // "``" and an unmatched backtick fall through as literal text.
                if (e > i + 1) {
                    flushText(buf, out, bold, italic)
                    out.add(Span(s.substring(i + 1, e), bold = bold, italic = italic, code = true))
                    i = e + 1
                    continue
                }
            }

            // Bold / italic.
            if ((c == '*' || c == '_') && nxt == c) {
                val close = closing(i + 2, "$c$c")
                if (canOpen(c, s.getOrNull(i - 1), s.getOrNull(i + 2)) && close > i + 2) {
                    flushText(buf, out, bold, italic)
                    // The recursion keeps the outer italic flag, so "*a **b** c*" gives "b" both
                    // bold and italic.
                    parseInline(s.substring(i + 2, close), bold = true, italic = italic, out = out)
                    i = close + 2
                    continue
                }
                // An unmatched pair is emitted whole, so its second character is not reread as a
                // single italic marker.
                buf.append("$c$c")
                i += 2
                continue
            } else if (c == '*' || c == '_') {
                val close = closing(i + 1, c.toString())
                if (canOpen(c, s.getOrNull(i - 1), nxt) && close > i + 1) {
                    flushText(buf, out, bold, italic)
                    parseInline(s.substring(i + 1, close), bold = bold, italic = true, out = out)
                    i = close + 1
                    continue
                }
            }

            // Links — keep the label, drop the URL.
            if (c == '[') {
                val close = s.indexOf(']', i + 1)
                // A link needs "](" followed by some later ')'. Only the label is kept and may
                // itself hold emphasis; the URL is discarded.
                if (close > i && s.getOrNull(close + 1) == '(' && s.indexOf(')', close + 2) > 0) {
                    flushText(buf, out, bold, italic)
                    parseInline(s.substring(i + 1, close), bold = bold, italic = italic, out = out)
                    i = s.indexOf(')', close + 2) + 1
                    continue
                }
            }

            buf.append(c)
            i++
        }
        flushText(buf, out, bold, italic)
    }

    private fun flushText(buf: StringBuilder, out: MutableList<Span>, bold: Boolean, italic: Boolean) {
        if (buf.isNotEmpty()) {
            out.add(Span(buf.toString(), bold = bold, italic = italic))
            buf.setLength(0)
        }
    }

    /** Plain (unstyled) text of a span list. */
    fun plain(spans: List<Span>): String = spans.joinToString("") { it.text }
}
