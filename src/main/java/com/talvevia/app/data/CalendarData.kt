/*
 * Parses a calendar payload: events go one by one through CalendarEvent.from, and four visit
 * counters come from a nested "counts" object.
 */
package com.talvevia.app.data

import org.json.JSONObject

// ── Calendar (feed + visits) ──────────────────────────────────────────────────

data class CalendarData(
    val events: List<CalendarEvent>,
    val planned: Int,
    val done: Int,
    val noShow: Int,
    val followUps: Int,
) {
    companion object {
        fun from(o: JSONObject): CalendarData {
            // A missing or non-object "counts" makes cnt null, so every counter becomes 0;
            // {"counts":{"scheduled":3}} gives planned 3, others 0.
            val cnt = o.optJSONObject("counts")
            return CalendarData(
                events = o.optJSONArray("events").objects { CalendarEvent.from(it) },
                planned = cnt?.optInt("scheduled") ?: 0,
                done = cnt?.optInt("done") ?: 0,
                noShow = cnt?.optInt("no_show") ?: 0,
                followUps = cnt?.optInt("follow_ups") ?: 0,
            )
        }
    }
}
