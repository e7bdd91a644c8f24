/*
 * Turns a sheet-preview JSON object into columns with sample values, a row count and an optional
 * suggested Mapping.
 */
package com.talvevia.app.data

import org.json.JSONObject

data class Preview(
    val columns: List<SheetColumn>,
    val rowCount: Int,
    val suggested: Mapping?,
) {
    companion object {
        /**
         * An absent "samples" gives an empty list, an absent "row_count" gives 0 and an absent
         * "suggested" gives null, but a column lacking "index" or "header" throws JSONException.
         */
        fun from(o: JSONObject) = Preview(
            columns = o.optJSONArray("columns").objects { c ->
                SheetColumn(
                    index = c.getInt("index"),
                    header = c.getString("header"),
                    samples = c.optJSONArray("samples")?.let { a ->
                        (0 until a.length()).map { a.getString(it) }
                    } ?: emptyList(),
                )
            },
            rowCount = o.optInt("row_count"),
            suggested = o.optJSONObject("suggested")?.let { Mapping.from(it) },
        )
    }
}
