/*
 * Models one reminder attached to a lead, built from a server JSON object whose missing lead
 * fields fall back to the caller's values.
 */
package com.talvevia.app.data

import org.json.JSONObject

/** A server reminder attached to a lead. */
data class Reminder(
    val id: Int,
    val leadId: Int,
    val leadName: String,
    val text: String,
    val remindAt: Long,
    val done: Boolean,
    val leadPhone: String? = null,
) {
    companion object {
        /**
         * A missing id or remind_at makes getInt or getLong throw a JSONException, while a missing
         * text becomes an empty string and a missing done becomes false.
         */
        fun from(o: JSONObject, leadId: Int = 0, leadName: String = ""): Reminder =
            Reminder(
                id = o.getInt("id"),
                leadId = o.optInt("lead_id", leadId),
                leadName = o.optString("lead_name", leadName),
                text = o.optString("text"),
                remindAt = o.getLong("remind_at"),
                done = o.optBoolean("done"),
                leadPhone = o.str("lead_phone")?.let { PhoneUtils.display(it) },
            )
    }
}
