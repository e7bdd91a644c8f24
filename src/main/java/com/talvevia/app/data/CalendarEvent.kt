/*
 * Turns one calendar feed entry into a CalendarEvent; entries typed "visit" also get a Visit
 * parsed from the same JSON object.
 */
package com.talvevia.app.data

import org.json.JSONObject

data class CalendarEvent(
    val type: String,
    val id: Int,
    val leadId: Int,
    val leadName: String,
    val leadPhone: String?,
    val startsAt: Long,
    val text: String?,
    val done: Boolean,
    val visit: Visit?,
) {
    /**
     * Checks the stored type string, not whether visit is non-null.
     */
    val isVisit get() = type == "visit"

    companion object {
        fun from(o: JSONObject): CalendarEvent {
            // Visit details are parsed first, before the other fields
            val visit = if (o.optString("type") == "visit") Visit.from(o) else null
            val type = o.optString("type")
            // id and starts_at use getInt/getLong, which throw JSONException when missing or not
            // numeric, so from fails; lead_id, lead_name and done fall back to optX defaults.
            return CalendarEvent(
                type = type,
                id = o.getInt("id"),
                leadId = o.optInt("lead_id"),
                leadName = o.optString("lead_name"),
                leadPhone = o.str("lead_phone"),
                startsAt = o.getLong("starts_at"),
                text = o.str("text"),
                done = o.optBoolean("done"),
                visit = visit,
            )
        }
    }
}
