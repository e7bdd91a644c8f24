package com.talvevia.app.data

import java.time.LocalDateTime

/** Rules of the chat-side flow: follow-ups named in a note, the notes a card shows, work hours. */
object ChatLogic {
    /** Two sends to one lead within this gap are logged once. */
    private const val SEND_LOG_GAP_MS = 10 * 60_000L

    private val inDays = Regex("""\bin (\d{1,2}) days?\b""")
    private val clockAt = Regex("""\b(\d{1,2})(?::(\d{2}))?\s*(am|pm)\b""")

    /**
     * The follow-up a note names, e.g. "call tomorrow 5pm" or "kal" (tomorrow at 11:00), or null
     * when it names no day and no time. A time alone means today, or tomorrow once it has passed.
     */
    fun followUpFromText(text: String, now: LocalDateTime): LocalDateTime? {
        val t = text.lowercase()
        val days: Long? = when {
            "day after tomorrow" in t || Regex("""\bparso\b""").containsMatchIn(t) -> 2
            "tomorrow" in t || Regex("""\bkal\b""").containsMatchIn(t) -> 1
            "next week" in t -> 7
            "today" in t || Regex("""\baaj\b""").containsMatchIn(t) -> 0
            else -> inDays.find(t)?.groupValues?.get(1)?.toLong()
        }
        val clock = clockAt.find(t)?.let { m ->
            val h = m.groupValues[1].toInt() % 12 + if (m.groupValues[3] == "pm") 12 else 0
            h * 60 + (m.groupValues[2].toIntOrNull() ?: 0)
        }?.takeIf { it < 24 * 60 }
        if (days == null && clock == null) return null
        val day = now.toLocalDate().plusDays(days ?: 0)
        val at = day.atStartOfDay().plusMinutes((clock ?: 11 * 60).toLong())
        return if (days == null && !at.isAfter(now)) at.plusDays(1) else at
    }

    /** Notes a chat card lists: written notes only, important first, then newest first. */
    fun cardNotes(notes: List<Note>): List<Note> =
        notes.filterNot { it.isActivity }
            .sortedWith(compareByDescending<Note> { it.important }.thenByDescending { it.createdAt })

    /** Minutes since midnight as a clock label, e.g. 1230 gives "8:30 PM". */
    fun clock(minutes: Int): String {
        val h = minutes / 60 % 24
        return "%d:%02d %s".format(if (h % 12 == 0) 12 else h % 12, minutes % 60, if (h < 12) "AM" else "PM")
    }

    /** A send is logged when none was for this lead, or the last one is older than the gap. */
    fun shouldLogSend(lastMs: Long?, nowMs: Long): Boolean =
        lastMs == null || nowMs - lastMs >= SEND_LOG_GAP_MS

    /** With work hours on, only the chosen days between start (inclusive) and end count. */
    fun inWorkHours(s: ChatBubbleSettings, at: LocalDateTime): Boolean {
        if (!s.workHoursOnly) return true
        val m = at.hour * 60 + at.minute
        return at.dayOfWeek in s.workDays && m >= s.workStart && m < s.workEnd
    }
}
