/*
 * Holds a saved chat thread's id, title and timestamps, built from a JSON object by the
 * companion's factory.
 */
package com.talvevia.app.data

import org.json.JSONObject

/** A saved conversation (title + last-updated stamp). */
data class AiThread(
    val id: Int,
    val title: String,
    val updatedAt: Long,
    val createdAt: Long = 0,
) {
    companion object {
        /**
         * A title that str yields as null becomes "New chat"; an absent id or timestamp reads as
         * 0.
         */
        fun from(o: JSONObject): AiThread = AiThread(
            id = o.optInt("id"),
            title = o.str("title") ?: "New chat",
            updatedAt = o.optLong("updated_at"),
            createdAt = o.optLong("created_at"),
        )
    }
}
