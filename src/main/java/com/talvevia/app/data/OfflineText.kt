package com.talvevia.app.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The banner label for an offline-saved view, in the phone's own zone. The banner headlines with
 * the state, adding the stamp only when there IS one.
 *
 *   savedAtMs == null → "Offline" / "Slow connection" (no stamp)
 *   today             → "Offline · saved 2:14 PM"
 *   yesterday         → "Offline · saved yesterday 2:14 PM"
 *   older             → "Offline · saved 16 Jun"
 */
object OfflineText {
    fun savedLabel(savedAtMs: Long?, nowMs: Long, zone: ZoneId = ZoneId.systemDefault(), slow: Boolean = false): String {
        val head = if (slow) "Slow connection" else "Offline"
        // Nothing was saved for this view: no stamp to show, and no "saved at" either.
        if (savedAtMs == null) return head
        val saved = Instant.ofEpochMilli(savedAtMs).atZone(zone)
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        // Locale.ENGLISH keeps AM/PM and month names in English whatever the device language is.
        val time = saved.format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH))
        val label = when {
            // This compares calendar dates in the zone, not 24-hour spans. Saved at 11:50 PM and
            // shown at 12:10 AM reads "yesterday 11:50 PM".
            saved.toLocalDate() == today -> time
            saved.toLocalDate() == today.minusDays(1) -> "yesterday $time"
            else -> saved.format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH))
        }
        return "$head · saved $label"
    }
}
