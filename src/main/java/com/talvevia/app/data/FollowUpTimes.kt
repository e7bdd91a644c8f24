package com.talvevia.app.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Suggested times for scheduling a follow-up. */
object FollowUpTimes {
    private const val DEFAULT_HOUR = 11   // when no anchor time falls inside the day window
    /**
     * The window is hours 9 through 19; a time at 20:00 or later is outside it.
     */
    private const val DAY_START = 9
    private const val DAY_END = 20

    /** Current time in [zone]. */
    fun now(zone: ZoneId = ZoneId.systemDefault()): ZonedDateTime = ZonedDateTime.now(zone)

    private fun sec(t: ZonedDateTime): Long = t.toEpochSecond()

    /**
     * English locale keeps these labels the same whatever the device language.
     */
    private val clock = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)
    private val weekday = DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH)
    private val date = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)

    /** Keep the picked time-of-day when it falls inside the window, else the default hour. */
    private fun at(day: ZonedDateTime, like: ZonedDateTime?): ZonedDateTime {
        // An anchor outside the window is dropped, so 8:30 or 20:15 becomes 11:00.
        val anchor = like?.takeIf { it.hour in DAY_START until DAY_END }
        val hour = anchor?.hour ?: DEFAULT_HOUR
        // Seconds and nanos are cleared so every choice falls on a whole minute.
        return day.withHour(hour).withMinute(anchor?.minute ?: 0).truncatedTo(ChronoUnit.MINUTES)
    }

    /** Choices for postponing a follow-up, keeping the time-of-day of [dueAt] where it fits. */
    fun later(now: ZonedDateTime, dueAt: Long?): List<TimeChoice> {
        // The due time is read in now's zone, so its hour and minute apply to the same local days.
        val anchor = dueAt?.let { ZonedDateTime.ofInstant(Instant.ofEpochSecond(it), now.zone) }
        val out = mutableListOf<TimeChoice>()
        val soon = now.plusHours(2).truncatedTo(ChronoUnit.MINUTES)
        // Offered only if it stays on today and inside the window, e.g. at 18:30 it would be 20:30
        // and is left out.
        if (soon.toLocalDate() == now.toLocalDate() && soon.hour in DAY_START until DAY_END)
            out += TimeChoice("In 2 hours · ${soon.format(clock)}", sec(soon), "2h")
        val tomorrow = at(now.plusDays(1), anchor)
        out += TimeChoice("Tomorrow · ${tomorrow.format(clock)}", sec(tomorrow), "1d")
        val twoDays = at(now.plusDays(2), anchor)
        out += TimeChoice("${twoDays.format(weekday)} · ${twoDays.format(clock)}", sec(twoDays), "2d")
        val nextWeek = at(now.plusDays(7), anchor)
        out += TimeChoice("Next week · ${nextWeek.format(date)}", sec(nextWeek), "7d")
        return out
    }

    /** Default choices for a new follow-up: tomorrow, in three days and next week. */
    fun next(now: ZonedDateTime): List<TimeChoice> = listOf(
        1L to "Tomorrow",
        3L to null,
        7L to "Next week",
    ).map { (days, label) ->
        val t = at(now.plusDays(days), like = null)
        // Day 3 has no fixed label, so it shows its weekday; presetId becomes "1d", "3d" or "7d".
        TimeChoice(
            label = "${label ?: t.format(weekday)} · ${t.format(clock)}",
            atSec = sec(t),
            tag = "${days}d",
        )
    }

    /** Human label for the picker, e.g. "Tomorrow 11:00 AM" / "Mon 3 Jun, 2:30 PM". */
    fun describe(at: LocalDateTime, now: LocalDateTime): String {
        val t = at.format(clock)
        // Any other date, past ones included, uses the full weekday and date form.
        return when (at.toLocalDate()) {
            now.toLocalDate() -> "Today $t"
            now.toLocalDate().plusDays(1) -> "Tomorrow $t"
            else -> "${at.format(date)}, $t"
        }
    }
}
