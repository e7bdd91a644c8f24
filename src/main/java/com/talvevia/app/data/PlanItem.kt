package com.talvevia.app.data

import org.json.JSONObject

/** One slot of the daily plan. */
data class PlanItem(
    val lead: Lead,
    val kind: String,
    val group: String,          // defaults to "now"
    val score: Int,
    val dueAt: Long?,           // follow-up time, when known
    val why: String,            // one-line reason, plain text
    val note: String?,          // latest text note
    val noteImportant: Boolean,
    val reminderId: Int?,
    val reminderText: String?,
) {
    companion object {
        /**
         * Only "lead" is required and throws if absent; missing text fields become empty strings,
         * missing score 0, missing flag false, and missing group "now".
         */
        fun from(o: JSONObject) = PlanItem(
            lead = Lead.from(o.getJSONObject("lead")),
            kind = o.optString("kind"),
            group = o.optString("group", "now"),
            score = o.optInt("score"),
            dueAt = o.longOrNull("due_at"),
            why = o.optString("why"),
            note = o.str("note"),
            noteImportant = o.optBoolean("note_important"),
            reminderId = o.intOrNull("reminder_id"),
            reminderText = o.str("reminder_text"),
        )
    }
}
