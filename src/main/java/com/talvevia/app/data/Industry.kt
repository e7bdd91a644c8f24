/*
 * Turns JSON into Industry records and prepares them for a dropdown. Statuses without a colour
 * default to grey. choices and nameOf share one canonical Other entry, which is always placed
 * last.
 */
package com.talvevia.app.data

import org.json.JSONObject

// An industry's status pipeline and column set.
data class Industry(
    val key: String,
    val name: String,
    val line: String,
    val statuses: List<Status>,
    val columns: List<String>,
) {
    companion object {
        /**
         * OTHER has no statuses or columns, and its key also filters out any API entry named
         * "other".
         */
        val OTHER = Industry("other", "Other", "General CRM pipeline", emptyList(), emptyList())
        fun from(o: JSONObject) = Industry(
            o.getString("key"), o.getString("name"), o.optString("line"),
            objects(o.optJSONArray("statuses")) {
                Status(it.getString("key"), it.getString("label"), it.optString("color", "grey"), true)
            },
            strings(o.optJSONArray("columns")),
        )

        // Clean dropdown list — drop any API "Other" and put the single canonical Other last.
        fun choices(list: List<Industry>): List<Industry> =
            list.filter { it.key.isNotEmpty() && it.key != OTHER.key } + OTHER

        fun nameOf(list: List<Industry>?, key: String): String {
            // An empty key gives an empty name rather than "Other".
            if (key.isEmpty()) return ""
            // A null list or an unknown key falls through to the appended OTHER or the fallback.
            // For example, key "retail" missing from the list gives "Other".
            return choices(list ?: emptyList()).firstOrNull { it.key == key }?.name ?: "Other"
        }
    }
}
