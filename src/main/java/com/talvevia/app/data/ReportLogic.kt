package com.talvevia.app.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Turns report data into the figures the Reports tab shows. */
object ReportLogic {

  data class Bar(val label: String, val calls: Int, val connected: Int)

  private val dayMonth: DateTimeFormatter =
      DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)

  /**
   * The epoch bounds for [range] (`from` inclusive, `to` exclusive), resolved in [zone].
   */
  fun bounds(
      range: ReportRange,
      fromDay: LocalDate?,
      toDay: LocalDate?,
      today: LocalDate,
      zone: ZoneId,
  ): Pair<Long, Long> {
    // Missing custom days fall back to today.
    val filters =
        LeadFilters(
            date = range.preset,
            fromDay = fromDay ?: today,
            toDay = toDay ?: fromDay ?: today,
        )
    val (from, to) = filters.range(today, zone)
    /**
     * One second is added to the preset's upper bound to make it exclusive. With no upper bound,
     * the range ends at the next midnight in zone.
     */
    val end = if (to != null) to + 1 else today.plusDays(1).atStartOfDay(zone).toEpochSecond()
    /**
     * With no lower bound, the range starts at today's midnight.
     */
    return (from ?: today.atStartOfDay(zone).toEpochSecond()) to end
  }

  /** "26 Apr" for a single day, "1 – 7 May" for a range within one month. */
  fun rangeLabel(from: Long, to: Long, zone: ZoneId): String {
    val first = Instant.ofEpochSecond(from).atZone(zone).toLocalDate()
    // to is exclusive, so the last day shown is that of the final second before it.
    val last = Instant.ofEpochSecond(to - 1).atZone(zone).toLocalDate()
    return when {
      first == last -> dayMonth.format(first)
      // Different months or years print both dates in full.
      first.month == last.month && first.year == last.year ->
          "${first.dayOfMonth} – ${dayMonth.format(last)}"
      else -> "${dayMonth.format(first)} – ${dayMonth.format(last)}"
    }
  }

  /**
   * Gives null for a day that isn't ISO yyyy-MM-dd, so the raw string becomes the label.
   */
  private fun parseDay(s: String): LocalDate? =
      runCatching { LocalDate.parse(s) }.getOrNull()

  /**
   * The call-volume chart points: one bar per day for up to 31 days, otherwise one bar
   * per 7-day chunk, labelled by its first day.
   */
  fun bars(days: List<DayCalls>): List<Bar> {
    if (days.size <= 31) {
      return days.map { d ->
        val date = parseDay(d.day)
        val label = date?.dayOfMonth?.toString() ?: d.day
        Bar(label, d.calls, d.connected)
      }
    }
    // Over 31 days, each bar sums seven days; the last chunk may hold fewer.
    return days.chunked(7).map { week ->
      val first = parseDay(week.first().day)
      Bar(
          label = first?.let { dayMonth.format(it) } ?: week.first().day,
          calls = week.sumOf { it.calls },
          connected = week.sumOf { it.connected },
      )
    }
  }

  /** Connected share of calls as a rounded percentage, or null when there were no calls. */
  fun connectRate(c: CallTotals): Int? =
      if (c.calls == 0) null else (c.connected * 100 + c.calls / 2) / c.calls

  /** Seconds to a short label. Under a minute is reported as such, not as "0 min". */
  fun responseLabel(seconds: Long?): String =
      when {
        seconds == null -> "–"
        seconds < 60 -> "< 1 min"
        else -> SalesLogic.waitingLabel(seconds)
      }

  /** "Active …" / "Never signed in" for the last-login column. */
  fun lastSeen(lastLoginAt: Long?, nowSec: Long = Instant.now().epochSecond): String =
      if (lastLoginAt == null) "Never signed in" else "Active ${timeAgo(lastLoginAt, nowSec)}"

  /**
   * The outcome counts in fixed order, zero rows dropped. A null outcome stands for
   * all other calls.
   */
  fun outcomes(c: CallTotals): List<Pair<CallOutcome?, Int>> =
      listOf(
              CallOutcome.Connected to c.connected,
              CallOutcome.NoAnswer to c.noAnswer,
              CallOutcome.Busy to c.busy,
              CallOutcome.Missed to c.missed,
              null to c.other,
          )
          .filter { it.second > 0 }
}
