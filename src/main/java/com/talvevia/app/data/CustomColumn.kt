package com.talvevia.app.data

import org.json.JSONObject

/**
 * One "Custom column" — extra lead data beyond the built-in fields. A column
 * with a non-positive [id] hasn't been saved yet.
 */
data class CustomColumn(
    val id: Int,
    val label: String,
    val type: String = "text",
    val options: List<String> = emptyList(),
    val required: Boolean = false,
    val placeholder: String = "",
    val help: String = "",
) {
    /**
     * ColumnsEditor.add gives unsaved columns ids of -1 or lower, so they count as new here.
     */
    val isNew: Boolean get() = id <= 0

    /** True for column types that pick from [options]. */
    val hasOptions: Boolean get() = type == "select" || type == "multiselect"

    companion object {
        fun from(o: JSONObject): CustomColumn {
            // Without an "options" array the list is empty.
            val options = o.optJSONArray("options")?.let { arr ->
                (0 until arr.length()).map { arr.getString(it) }
            } ?: emptyList()
            return CustomColumn(
                id = o.getInt("id"),
                label = o.getString("label"),
                type = o.optString("type", "text").ifBlank { "text" },
                options = options,
                required = o.optBoolean("required", false),
                placeholder = o.optString("placeholder", ""),
                help = o.optString("help", ""),
            )
        }
    }
}
