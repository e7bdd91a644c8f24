/*
 * Parses the Today screen's data from one JSON object: waiting leads, overdue and due-today
 * reminders, plan items, visits and daily call counts. Missing numbers fall back to 0 through
 * optInt and optLong, and teamLate stays null when its key is absent or JSON null.
 */
package com.talvevia.app.data

import org.json.JSONObject

data class TodayData(
    val callNow: List<WaitingLead>,
    val callNowTotal: Int,
    val olderUncontacted: Int,
    val overdue: List<Reminder>,
    val today: List<Reminder>,
    val laterCount: Int,
    val callsToday: Int,
    val connectedToday: Int,
    val teamLate: Int?,
    val plan: List<PlanItem> = emptyList(),
    val visits: List<Visit> = emptyList(),
) {
    /**
     * Counts overdue plus today reminders, so 2 overdue and 3 today gives 5;
     * TodayPlan.shouldOpenOnLaunch relies on it.
     */
    val followUps: Int get() = overdue.size + today.size

    companion object {
        fun from(o: JSONObject): TodayData {
            // When done_today is absent, done is null and both daily counts become 0.
            val done = o.optJSONObject("done_today")
            return TodayData(
                callNow = o.optJSONArray("call_now").objects {
                    // waiting_seconds is read from the same element as the lead and becomes 0 when
                    // it is missing.
                    WaitingLead(Lead.from(it), it.optLong("waiting_seconds"))
                },
                callNowTotal = o.optInt("call_now_total"),
                olderUncontacted = o.optInt("older_uncontacted"),
                overdue = o.optJSONArray("overdue").objects { Reminder.from(it) },
                today = o.optJSONArray("today").objects { Reminder.from(it) },
                laterCount = o.optInt("later_count"),
                callsToday = done?.optInt("calls") ?: 0,
                connectedToday = done?.optInt("connected") ?: 0,
                teamLate = if (o.isNull("team_late")) null else o.optInt("team_late"),
                plan = o.optJSONArray("plan").objects { PlanItem.from(it) },
                visits = o.optJSONArray("visits").objects { Visit.from(it) },
            )
        }
    }
}

/** A new lead still waiting for its first call, and how long it has waited. */
data class WaitingLead(val lead: Lead, val waitingSeconds: Long)
