/*
 * Assembles a lead's detail view from one JSON response. The nested lead is parsed first, and each
 * related array is then mapped item by item into its own type.
 */
package com.talvevia.app.data

import org.json.JSONObject

data class LeadDetail(
    val lead: Lead,
    val notes: List<Note>,
    val reminders: List<Reminder>,
    val calls: List<CallEntry>? = null,
    val visits: List<Visit> = emptyList(),
    val aiBrief: SavedBrief? = null,
) {
    companion object {
        fun from(o: JSONObject): LeadDetail {
            // The lead is parsed before the lists because each reminder needs its id and name; a
            // missing "lead" object throws.
            val lead = Lead.from(o.getJSONObject("lead"))
            // aiBrief stays null when "ai_brief" is absent or not an object, and its saved text is
            // read from the "text" key.
            return LeadDetail(
                lead = lead,
                notes = objects(o.optJSONArray("notes")) { Note.from(it) },
                reminders = objects(o.optJSONArray("reminders")) {
                    Reminder.from(it, lead.id, lead.name)
                },
                // calls may be missing. A missing key is told apart from an empty list.
                calls = if (o.has("calls")) objects(o.optJSONArray("calls")) { CallEntry.from(it) } else null,
                visits = objects(o.optJSONArray("visits")) { Visit.from(it) },
                aiBrief = o.optJSONObject("ai_brief")?.let { SavedBrief.from(it, "text") },
            )
        }
    }
}
