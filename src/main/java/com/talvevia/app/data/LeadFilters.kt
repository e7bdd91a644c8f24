package com.talvevia.app.data

import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Leads-list filter state. The status/source sets hold item keys. */
data class LeadFilters(
    val statuses: Set<String> = emptySet(),
    val sources: Set<String> = emptySet(),
    val assignee: String? = null,
    val date: DatePreset = DatePreset.Any,
    val fromDay: LocalDate? = null,          // used for Custom
    val toDay: LocalDate? = null,            // used for Custom
) {
    /**
     * Counts active filter groups, not selected items. A Custom range counts once.
     */
    val count: Int get() = listOf(
        statuses.isNotEmpty(), sources.isNotEmpty(), assignee != null, date != DatePreset.Any,
    ).count { it }
    /**
     * fromDay and toDay are ignored unless date is Custom.
     */
    val isEmpty: Boolean get() = statuses.isEmpty() && sources.isEmpty() && assignee == null && date == DatePreset.Any

    /** Concrete (from,to) epoch-seconds bounds for [today] in [zone]; nulls = open. */
    fun range(today: LocalDate, zone: ZoneId): Pair<Long?, Long?> = when (date) {
        DatePreset.Any -> null to null
        DatePreset.Today -> dayStart(zone, today) to null
        DatePreset.Yesterday -> dayStart(zone, today.minusDays(1)) to dayEnd(zone, today.minusDays(1))
        // Seven days including today: today minus 6, with an open upper bound.
        DatePreset.Last7 -> dayStart(zone, today.minusDays(6)) to null
        DatePreset.Last30 -> dayStart(zone, today.minusDays(29)) to null
        DatePreset.ThisMonth -> dayStart(zone, today.withDayOfMonth(1)) to null
        DatePreset.Custom -> (fromDay?.let { dayStart(zone, it) }) to (toDay?.let { dayEnd(zone, it) })
    }

    /** Server query fragment, e.g. `&status=Closed&from=…&to=…`. */
    fun query(today: LocalDate = LocalDate.now(), zone: ZoneId = ZoneId.systemDefault()): String = buildString {
        // Sorted so the same selection always yields the same query string. The comma-joined list
        // is encoded as one value.
        if (statuses.isNotEmpty()) append("&status=").append(statuses.sorted().joinToString(",").urlEncode())
        if (sources.isNotEmpty()) append("&source=").append(sources.sorted().joinToString(",").urlEncode())
        if (assignee != null) append("&assigned=").append(assignee.urlEncode())
        val (from, to) = range(today, zone)
        if (from != null) append("&from=").append(from)
        if (to != null) append("&to=").append(to)
    }

    /** Human label for the date filter. */
    fun dateLabel(): String = when (date) {
        DatePreset.Custom -> when {
            // A single-day range shows one date instead of "3 Mar – 3 Mar".
            fromDay != null && toDay != null -> if (fromDay == toDay) DAY.format(fromDay) else "${DAY.format(fromDay)} – ${DAY.format(toDay!!)}"
            fromDay != null -> "From ${DAY.format(fromDay)}"
            toDay != null -> "Until ${DAY.format(toDay)}"
            else -> DatePreset.Any.label
        }
        else -> date.label
    }

    fun toggleStatus(key: String): LeadFilters = copy(statuses = if (key in statuses) statuses - key else statuses + key)
    fun toggleSource(source: String): LeadFilters = copy(sources = if (source in sources) sources - source else sources + source)

    companion object {
        /** Sentinel key for “no source”. */
        const val NO_SOURCE = "-"

        // A fixed English locale keeps month abbreviations independent of the device, e.g. "3
        // Mar".
        private val DAY = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)
        private fun dayStart(zone: ZoneId, day: LocalDate) = day.atStartOfDay(zone).toEpochSecond()
        // Last second of the day, inclusive. It is taken from the next day's start, so 23- and
        // 25-hour DST days stay correct: if the next day starts at 1000, this gives 999.
        private fun dayEnd(zone: ZoneId, day: LocalDate) = dayStart(zone, day.plusDays(1)) - 1

        private fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")

        /** Display name for a source bucket key — the [NO_SOURCE] sentinel maps to a readable "No source". */
        fun sourceLabel(source: String): String = if (source == NO_SOURCE || source.isBlank()) "No source" else source

        /** Multi-select summary: a single name, two names joined, or 1st + “+N”. */
        fun summary(names: List<String>): String = when (names.size) {
            0 -> ""
            1, 2 -> names.joinToString(", ")
            else -> "${names.first()} +${names.size - 1}"
        }

        /** Convert a date-picker [utcMillis] value to its UTC LocalDate. */
        fun dayFromPicker(utcMillis: Long): LocalDate =
            Instant.ofEpochMilli(utcMillis).atZone(ZoneId.of("UTC")).toLocalDate()
    }
}
