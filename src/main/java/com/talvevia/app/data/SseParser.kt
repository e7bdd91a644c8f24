package com.talvevia.app.data

// Stateful Server-Sent Events parser following the WHATWG field rules;
// fields other than "event", "data" and "id" are ignored.
class SseParser {
    private var event: String? = null
    private val data = StringBuilder()
    private var hasData = false
    private var id: String? = null
    private val pending = StringBuilder()
    /**
     * Remembers a CR ending the previous chunk, so an LF opening the next chunk completes that
     * CRLF instead of counting as a blank line.
     */
    private var lastWasCr = false

    // Feed one line without its terminator. Returns an event only from a
    // blank line that closes a frame holding data; malformed or unknown
    // lines are tolerated, never thrown.
    fun line(line: String): SseEvent? {
        if (line.isEmpty()) return dispatch()
        if (line.startsWith(":")) return null // comment / padding

        val colon = line.indexOf(':')
        // A line without a colon is all field name with an empty value, so a bare "data" appends
        // an empty line.
        val field = if (colon < 0) line else line.substring(0, colon)
        var value = if (colon < 0) "" else line.substring(colon + 1)
        // Only one leading space is stripped: "data:  x" yields " x".
        if (value.startsWith(" ")) value = value.substring(1)

        when (field) {
            "event" -> event = value
            "data" -> {
                // Data lines are joined with '\n' and get no trailing newline: "data: a" then
                // "data: b" gives "a\nb".
                if (hasData) data.append('\n')
                data.append(value)
                hasData = true
            }
            // The id persists across events; values containing NUL are ignored.
            "id" -> if ('\u0000' !in value) id = value
        }
        return null
    }

    // Splits arbitrary read granularity into lines: the socket may hand
    // back half a line or several frames at once. CR, LF and CRLF are all
    // terminators, and a CRLF pair split across two reads counts once.
    fun chunk(text: String): List<SseEvent> {
        val events = mutableListOf<SseEvent>()

        fun terminate() {
            val complete = pending.toString()
            pending.setLength(0)
            line(complete)?.let { events += it }
        }

        for (c in text) {
            when {
                // The LF of a CRLF is swallowed; treating it as a terminator would yield an empty
                // line and dispatch the frame early.
                c == '\n' && lastWasCr -> lastWasCr = false
                c == '\n' || c == '\r' -> {
                    lastWasCr = c == '\r'
                    terminate()
                }
                else -> {
                    lastWasCr = false
                    pending.append(c)
                }
            }
        }
        return events
    }

    // End of stream: an unterminated last line is processed first, then
    // whatever accumulated is dispatched.
    fun finish(): SseEvent? {
        if (pending.isNotEmpty()) {
            val open = pending.toString()
            pending.setLength(0)
            line(open)?.let { return it }
        }
        // Dispatching here still emits data left when the stream ends without a blank line.
        return dispatch()
    }

    private fun dispatch(): SseEvent? {
        val out = if (hasData) {
            SseEvent(
                event = event?.takeIf { it.isNotEmpty() } ?: "message",
                data = data.toString(),
                id = id
            )
        } else {
            null
        }
        // Only event and data are reset per frame; id carries over.
        event = null
        data.setLength(0)
        hasData = false
        return out
    }
}
