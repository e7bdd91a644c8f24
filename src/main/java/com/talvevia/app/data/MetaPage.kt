/*
 * Parses one page entry of the overview JSON, where forms is a count, not form records.
 */
package com.talvevia.app.data

import org.json.JSONObject

/** A Facebook Page. */
data class MetaPage(
    val pageId: String,
    val name: String,
    val picture: String?,
    val connected: Boolean,
    val lastError: String?,
    val forms: Int,
) {
    companion object {
        /**
         * page_id is required, since getString throws without it. connected defaults to true and
         * forms to 0.
         */
        fun from(o: JSONObject) = MetaPage(
            pageId = o.getString("page_id"),
            name = o.optString("name"),
            picture = o.str("picture"),
            connected = o.optBoolean("connected", true),
            lastError = o.str("last_error"),
            forms = o.optInt("forms"),
        )
    }
}
