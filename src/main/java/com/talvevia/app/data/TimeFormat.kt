/*
 * Turns epoch-second timestamps into short English display strings. Each formatter is shared and
 * gets its time zone per call through withZone, which defaults to the system zone. timeAgo and
 * dayLabel measure against a nowSec argument, so callers can fix the clock.
 */
package com.talvevia.app.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Locale.ENGLISH keeps month names and AM/PM in English whatever the device locale.
 */
private val dateTimeFmt = DateTimeFormatter.ofPattern("d MMM, h:mm a", Locale.ENGLISH)
private val dateFmt = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)
private val clockFmt = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)
private val dayFmt = DateTimeFormatter.ofPattern("EEE, d MMM", Locale.ENGLISH)

fun formatDateTime(epochSec: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    dateTimeFmt.withZone(zone).format(Instant.ofEpochSecond(epochSec))

/** "just now" / "5m ago" / "3h ago" / "2d ago", falling back to a date. */
fun timeAgo(epochSec: Long, nowSec: Long = Instant.now().epochSecond, zone: ZoneId = ZoneId.systemDefault()): String {
    // A future timestamp gives a negative diff, which shows as "just now".
    val diff = nowSec - epochSec
    return when {
        diff < 60 -> "just now"
        diff < 3600 -> "${diff / 60}m ago"
        diff < 86400 -> "${diff / 3600}h ago"
        // For example, a diff of 200000 gives "2d ago", while 604800 or more falls back to a date.
        diff < 86400 * 7 -> "${diff / 86400}d ago"
        else -> dateFmt.withZone(zone).format(Instant.ofEpochSecond(epochSec))
    }
}

fun clockTime(epochSec: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    clockFmt.withZone(zone).format(Instant.ofEpochSecond(epochSec))

fun dayLabel(epochSec: Long, nowSec: Long = Instant.now().epochSecond, zone: ZoneId = ZoneId.systemDefault()): String {
    // Calendar dates in the zone are compared, so a time ten minutes before midnight counts as
    // "Yesterday".
    val day = Instant.ofEpochSecond(epochSec).atZone(zone).toLocalDate()
    val today = Instant.ofEpochSecond(nowSec).atZone(zone).toLocalDate()
    return when (day) {
        today -> "Today"
        today.minusDays(1) -> "Yesterday"
        else -> dayFmt.format(day)
    }
}

/** "3:07" from a seconds-remaining count. */
fun countdown(seconds: Int): String {
    // Negative counts show as "0:00", and 187 gives "3:07".
    val s = seconds.coerceAtLeast(0)
    return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}
