/*
 * Saves a note with its important flag, a status change and a reminder on an existing lead, each
 * only when given, then reports them in a Done stage without a lead id.
 */
package com.talvevia.app.whatsapp

import com.talvevia.app.data.Api
import com.talvevia.app.data.Lead
import org.json.JSONObject

/** Saves note, status change and follow-up reminder on an existing lead. */
internal class UpdateChatLead(
    val note: String,
    val api: Api,
    val lead: Lead,
    val important: Boolean,
    val status: String?,
    val at: Long?,
) : suspend () -> Stage {
    override suspend fun invoke(): Stage {
        if (note.isNotBlank()) api.addNote(lead.id, note.trim(), important)
        // Sends an update only when the status differs from the lead's current one.
        if (status != null && status != lead.status) api.updateLead(lead.id, JSONObject().put("status", status))
        if (at != null) {
            api.addReminder(
                lead.id,
                at,
                note.trim().ifBlank { "Follow up on WhatsApp" }.take(200),
            )
        }
        // With a note and a follow-up, the summary reads "Note, follow-up saved on" plus the
        // lead's name.
        val what =
            buildList {
                if (note.isNotBlank()) add("note")
                if (status != null) add("status")
                if (at != null) add("follow-up")
            }.joinToString(", ")
        return Stage.Done(
            "Saved",
            "${what.replaceFirstChar { it.uppercase() }} saved on ${lead.name}",
            null,
        )
    }
}
