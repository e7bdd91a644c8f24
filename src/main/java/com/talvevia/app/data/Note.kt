/*
 * Parses a note or activity entry from JSON; id, body and created_at are required and throw
 * JSONException when missing, while kind falls back to "note" and important to false.
 */
package com.talvevia.app.data

import org.json.JSONObject

data class Note(
    val id: Int, val kind: String, val body: String,
    val author: String?, val createdAt: Long, val important: Boolean = false,
) {
    val isActivity get() = kind == "activity"
    val isCall get() = kind == "call"

    companion object {
        fun from(o: JSONObject) = Note(
            id = o.getInt("id"),
            kind = o.optString("kind", "note"),
            body = o.getString("body"),
            author = o.str("author"),
            createdAt = o.getLong("created_at"),
            important = o.optBoolean("important"),
        )
    }
}
