/*
 * Turns a chat contact into a new lead sourced from WhatsApp, then adds the trimmed note and a
 * reminder only when given; calls run in order, so a later failure leaves the lead already
 * created.
 */
package com.talvevia.app.whatsapp

import android.content.Context
import com.talvevia.app.data.Api
import com.talvevia.app.data.ChatTarget
import com.talvevia.app.data.PhoneUtils
import com.talvevia.app.data.Prefs

/** Creates a lead from the chat, then adds the optional note and follow-up reminder. */
internal class CreateChatLead(
    val api: Api,
    val projectId: Int?,
    val name: String,
    val number: String,
    val note: String,
    val at: Long?,
    val ctx: Context,
    val target: ChatTarget,
    val prefs: Prefs,
) : suspend () -> Stage {
    override suspend fun invoke(): Stage {
        // Falls back to the raw number when cleaning yields null.
        val phone = PhoneUtils.clean(number) ?: number
        val created = api.createLead(projectId, name, phone, "", "", null, emptyMap(), "WhatsApp", true)
        if (projectId != null) prefs.lastCallProject = projectId
        if (note.isNotBlank()) api.addNote(created.id, note.trim())
        if (at != null) {
            // Reminder text is the trimmed note or a default, cut to 200 characters.
            api.addReminder(
                created.id,
                at,
                note.trim().ifBlank { "Follow up on WhatsApp" }.take(200),
            )
        }
        ChatBubbleController.changed(ctx, target.key)
        return Stage.Done("${created.name} added", "Saved as a lead from WhatsApp", created.id)
    }
}
