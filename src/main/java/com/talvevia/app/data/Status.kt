/*
 * Maps a JSON object to a Status; getString throws when key or label is absent, while color
 * defaults to grey, enabled to true and custom to false.
 */
package com.talvevia.app.data

import org.json.JSONObject

// Pipeline step; custom marks a non-built-in one.
data class Status(
    val key: String,
    val label: String,
    val color: String,
    val enabled: Boolean,
    val custom: Boolean = false
) {
    companion object {
        fun from(o: JSONObject) = Status(
            key = o.getString("key"),
            label = o.getString("label"),
            color = o.optString("color", "grey"),
            enabled = o.optBoolean("enabled", true),
            custom = o.optBoolean("custom")
        )
    }
}
