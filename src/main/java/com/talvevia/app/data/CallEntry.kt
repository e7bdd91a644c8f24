/*
 * Parses one entry of a lead's call feed, keeping the raw outcome key and resolving it to a
 * CallOutcome only when read.
 */
package com.talvevia.app.data

import org.json.JSONObject

// ── Lead call feed ────────────────────────────────────────────────────────────

data class CallEntry(
    val id: Int,
    val outcomeKey: String,
    val direction: String?,
    val duration: Int?,
    val auto: Boolean,
    val note: String,
    val userId: Int?,
    val by: String?,
    val createdAt: Long,
) {
    /**
     * Searches CallOutcome entries on each access; an unknown key yields null instead of an error,
     * while outcomeKey keeps the raw value.
     */
    val outcome get() = CallOutcome.entries.find { it.key == outcomeKey }
    val isWhatsApp get() = outcomeKey == CallOutcome.WhatsApp.key

    companion object {
        /**
         * id and created_at throw if absent or not numeric; auto defaults to false when missing.
         */
        fun from(o: JSONObject) = CallEntry(
            id = o.getInt("id"),
            outcomeKey = o.optString("outcome"),
            direction = o.str("direction"),
            duration = o.intOrNull("duration"),
            auto = o.optBoolean("auto"),
            note = o.optString("note"),
            userId = o.intOrNull("user_id"),
            by = o.str("by"),
            createdAt = o.getLong("created_at"),
        )
    }
}
