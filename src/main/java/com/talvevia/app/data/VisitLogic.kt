/*
 * VisitLogic turns visit codes, a lead's industry and epoch-second timestamps into display labels,
 * default choices, hint text and time windows for scheduling visits. Kind codes resolve to labels
 * through the ordered KINDS list, and industry codes choose the default kind, the kinds offered
 * and the input hints. Time helpers render epoch seconds in the zone of a caller-supplied
 * ZonedDateTime or ZoneId, so day words and clock times depend on that zone. Status helpers
 * compare a visit's start and end against a caller-supplied nowSec. The month helpers build a
 * Monday-first grid, and monthRange and byDay reuse that grid or the same zone to fetch and bucket
 * events.
 */
package com.talvevia.app.data

import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Pure, stateless visit helpers (labels, durations, presets, copy text, status).
 */
object VisitLogic {
    /**
     * The order matters: label searches this list, and the fallback list in kindsFor follows it.
     * An unknown code gets "Visit", the same label as "other".
     */
    val KINDS = listOf(
        "site_visit" to "Site visit",
        "meeting" to "Meeting",
        "demo" to "Demo",
        "appointment" to "Appointment",
        "test_drive" to "Test drive",
        "other" to "Visit",
    )

    val OUTCOMES = listOf(
        "liked" to "Liked it",
        "thinking" to "Thinking",
        "not_interested" to "Not interested",
        "booked" to "Booked",
    )

    /** Duration choices (minutes) */
    val DURATIONS = listOf(15, 30, 45, 60, 90, 120, 180)

    /** Default length (mins) for a kind */
    fun minutesFor(kind: String): Int = when (kind) {
        "meeting" -> 45
        "appointment" -> 30
        "test_drive" -> 30
        else -> 60 // site_visit / demo / other
    }

    /** Most-likely visit kind for a lead's business type */
    fun defaultKind(industry: String?): String = when (industry) {
        "real_estate" -> "site_visit"
        "automobile" -> "test_drive"
        "healthcare" -> "appointment"
        "education" -> "demo"
        else -> "meeting" // b2b, finance, travel, other, unknown
    }

    /**
     * This is a linear lookup, so an unknown code and "other" both give "Visit".
     */
    fun label(kind: String): String = KINDS.firstOrNull { it.first == kind }?.second ?: "Visit"

    /** Visit kinds to offer for a business type (most-relevant first, always incl "Other"; the
     *  current/`keep` kind is preserved). */
    fun kindsFor(industry: String?, keep: String? = null): List<Pair<String, String>> {
        // A null or unknown industry puts "meeting" first, then every other kind in KINDS order:
        // site_visit, demo, appointment, test_drive, other.
        var ks: List<String> = when (industry) {
            "real_estate" -> listOf("site_visit", "meeting")
            "healthcare" -> listOf("appointment", "meeting")
            "automobile" -> listOf("test_drive", "meeting", "appointment")
            "b2b" -> listOf("meeting", "demo", "site_visit")
            "education" -> listOf("demo", "meeting", "site_visit")
            "finance" -> listOf("meeting", "appointment")
            "travel" -> listOf("meeting", "appointment")
            else -> listOf("meeting") + KINDS.map { it.first }.filter { it != "meeting" }
        }
        // "other" is appended last when the industry list lacks it. The fallback list already
        // contains it, so it is not duplicated.
        if ("other" !in ks) ks = ks + "other"
        // The kept kind is added only if it is a known kind and is not already offered. For
        // example, healthcare with keep "demo" gives appointment, meeting, other, demo. An unknown
        // keep code is dropped.
        if (keep != null && keep !in ks && KINDS.any { it.first == keep }) ks = ks + keep
        return ks.map { it to label(it) }
    }

    fun placeHint(industry: String?): String =
        "Where: " + when (industry) {
            "real_estate" -> "project site or address"
            "healthcare" -> "clinic or hospital"
            "automobile" -> "showroom or the customer's address"
            "finance" -> "branch or the customer's address"
            "education" -> "campus, centre or online"
            "travel" -> "office or online"
            "b2b" -> "office, factory or online"
            else -> "address or place"
        }

    /**
     * For an unknown industry the result is just "Note (optional)", with no colon.
     */
    fun noteHint(industry: String?): String =
        "Note (optional)" + when (industry) {
            "real_estate" -> ": bring the floor plan…"
            "healthcare" -> ": reports to bring…"
            "automobile" -> ": model, variant, licence…"
            "finance" -> ": documents to bring…"
            "education" -> ": course, batch timing…"
            "travel" -> ": destination, dates…"
            "b2b" -> ": agenda, samples…"
            else -> ""
        }

    /**
     * For example, 45 gives "45 min", 60 gives "1 hour", 120 gives "2 hours" and 90 gives "1 h 30
     * min".
     */
    fun durationLabel(min: Int): String {
        if (min < 60) return "$min min"
        val h = min / 60; val r = min % 60
        return when {
            r == 0 -> "$h hour" + (if (h == 1) "" else "s")
            else -> "$h h $r min"
        }
    }

    /** Preset time chips relative to `now`, in `now`'s zone */
    fun presets(now: ZonedDateTime): List<TimeChoice> {
        // This shifts by whole days, then sets the hour and zeroes the minute. The truncation also
        // clears seconds and nanoseconds.
        fun at(daysAhead: Long, hour: Int): ZonedDateTime =
            now.plusDays(daysAhead).withHour(hour).withMinute(0)
                .truncatedTo(java.time.temporal.ChronoUnit.MINUTES)
        val dow = now.dayOfWeek.value // Mon=1 … Sun=7
        // This is the number of days to the next Saturday, from 1 to 7. On a Wednesday (dow 3) it
        // is (6-3+7)%7 = 3. On a Saturday it gives 0, which becomes 7.
        val toSat = ((6 - dow + 7) % 7).let { if (it == 0) 7 else it } // 0 (Sat today) → next Sat
        // On Saturday (dow 6) this gives 1, so the Sunday chip is skipped. On Sunday it gives 0,
        // which becomes 7.
        val toSun = ((7 - dow) % 7).let { if (it == 0) 7 else it }     // today is Sun → next Sun
        val out = mutableListOf(
            TimeChoice("Tomorrow 11 AM", at(1, 11).toEpochSecond(), "t11"),
            TimeChoice("Tomorrow 4 PM", at(1, 16).toEpochSecond(), "t16"),
        )
        // Skip a weekend day that is tomorrow, as "Tomorrow" already covers it.
        if (toSat > 1) out += TimeChoice("Saturday 11 AM", at(toSat.toLong(), 11).toEpochSecond(), "sat")
        if (toSun > 1) out += TimeChoice("Sunday 11 AM", at(toSun.toLong(), 11).toEpochSecond(), "sun")
        return out
    }

    // ─── "When" text ────────────────────────────────────────────────────────────

    private val clock = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)
    private val day = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)
    private val longDay = DateTimeFormatter.ofPattern("EEEE, d MMMM 'at' h:mm a", Locale.ENGLISH)

    /** "Today, 11:00 AM – 12:00 PM" / "Mon 5 Aug, 2:30 PM – 3:00 PM",
     *  rendered in `now`'s zone. */
    fun whenText(v: Visit, now: ZonedDateTime): String {
        // Both ends are read in now's zone, so "Today" means today in that zone.
        val start = Instant.ofEpochSecond(v.startsAt).atZone(now.zone)
        val end = Instant.ofEpochSecond(v.endsAt).atZone(now.zone)
        // This counts calendar dates, not 24-hour spans. A visit at 1 AM seen at 11 PM the day
        // before counts as 1, "Tomorrow". Any other difference, such as 2 or -3, falls through to
        // the "EEE d MMM" date format.
        val days = ChronoUnit.DAYS.between(now.toLocalDate(), start.toLocalDate())
        val dayText = when (days) {
            0L -> "Today"
            1L -> "Tomorrow"
            -1L -> "Yesterday"
            else -> start.format(day)
        }
        // The end shows only its clock time, even when it falls on another day.
        return "$dayText, ${start.format(clock)} – ${end.format(clock)}"
    }

    fun time(sec: Long, zone: ZoneId): String =
        Instant.ofEpochSecond(sec).atZone(zone).format(clock)

    // ─── Status logic ───────────────────────────────────────────────────────────

    fun needsOutcome(v: Visit, nowSec: Long): Boolean = v.open && v.endsAt <= nowSec

    /**
     * This is true for an open visit that starts within the next hour or has already started, and
     * has not yet ended. With nowSec 1000, a start at 4000 passes because 4000 ≤ 4600.
     */
    fun aboutToStart(v: Visit, nowSec: Long): Boolean =
        v.open && v.startsAt <= nowSec + 60 * 60 && v.endsAt > nowSec

    fun statusLabel(v: Visit, nowSec: Long): String = when {
        // This is checked first, so an open visit that has ended asks for an outcome whatever its
        // status. Statuses that are not listed show "Planned".
        needsOutcome(v, nowSec) -> "How did it go?"
        v.status == "done" -> v.outcomeLabel ?: "Done"
        v.status == "cancelled" -> "Cancelled"
        v.status == "no_show" -> "Didn't come"
        else -> "Planned"
    }

    // ─── Confirmation text ──────────────────────────────────────────────────────

    /** The visit's map URL, or a maps search for its location (URL-encoded, with spaces as `%20`). */
    fun mapsLink(v: Visit): String? =
        v.mapUrl ?: v.location?.let {
            "https://www.google.com/maps/search/?api=1&query=${URLEncoder.encode(it, "UTF-8").replace("+", "%20")}"
        }

    /** Plain-text confirmation message for the lead */
    fun confirmText(v: Visit, zone: ZoneId): String {
        // A blank name splits to [""], which fails the takeIf check, so the greeting uses "there".
        val first = v.leadName.trim().split(Regex("\\s+")).firstOrNull()?.takeIf { it.isNotBlank() } ?: "there"
        val start = Instant.ofEpochSecond(v.startsAt).atZone(zone)
        // The formatter gives uppercase AM/PM, which is lowercased only in this message.
        val whenAt = start.format(longDay).replace("AM", "am").replace("PM", "pm")
        val place = v.location?.let { " at $it" } ?: ""
        val out = mutableListOf<String>()
        out += "Hi $first, your ${v.kindLabel.lowercase()} is confirmed for $whenAt$place."
        // A Location line is added only when there is a map URL or a location.
        mapsLink(v)?.let { out += "Location: $it" }
        v.hostName?.let { out += "$it will meet you there." }
        out += "Please reply here if you need to change the time. See you!"
        return out.joinToString("\n")
    }

    // ─── Calendar month helpers ─────────────────────────────────────────────────

    /** Monday-first week rows of 7 days covering the whole month */
    fun monthGrid(month: YearMonth): List<List<LocalDate>> {
        val first = month.atDay(1)
        // This steps back to the Monday on or before the 1st. If the 1st is a Thursday (value 4),
        // it goes back 3 days.
        val leading = first.minusDays((first.dayOfWeek.value - 1).toLong())
        val last = month.atEndOfMonth()
        val rows = mutableListOf<List<LocalDate>>()
        var d = leading
        // A new row starts while its Monday is not after the month's last day, so the last row
        // contains the month end. This gives 4 to 6 rows.
        while (!d.isAfter(last)) {
            rows += (0..6).map { d.plusDays(it.toLong()) }
            d = d.plusDays(7)
        }
        return rows
    }

    /** Epoch window covering the full month grid */
    fun monthRange(month: YearMonth, zone: ZoneId): Pair<Long, Long> {
        val grid = monthGrid(month)
        val from = grid.first().first().atStartOfDay(zone).toEpochSecond()
        // The end is midnight after the grid's last Sunday, so the window is half-open [from, to).
        val to = grid.last().last().plusDays(1).atStartOfDay(zone).toEpochSecond()
        return from to to
    }

    /** Events bucketed by local start date */
    fun byDay(events: List<CalendarEvent>, zone: ZoneId): Map<LocalDate, List<CalendarEvent>> =
        events.groupBy { Instant.ofEpochSecond(it.startsAt).atZone(zone).toLocalDate() }
}
