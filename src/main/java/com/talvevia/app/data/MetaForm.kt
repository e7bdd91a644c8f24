/*
 * Turns one JSON object into a MetaForm. MetaOverview.from builds one for each entry of its forms
 * array, and MetaLogic.formLine reads it back as a status line.
 */
package com.talvevia.app.data

import org.json.JSONObject

/** A leadgen form TalveVia listens to. */
data class MetaForm(
    val id: Int,
    val projectId: Int,
    val projectName: String?,
    val pageId: String,
    val pageName: String?,
    val formId: String,
    val name: String,
    val notify: Boolean,
    val active: Boolean,
    val leadCount: Int,
    val lastLeadAt: Long?,
    val lastError: String?,
) {
    companion object {
        /**
         * Only id and project_id are required, and getInt throws JSONException if either is
         * missing. A missing page_id, form_id or name becomes an empty string, lead_count becomes
         * 0, and notify and active default to true.
         */
        fun from(o: JSONObject) = MetaForm(
            id = o.getInt("id"),
            projectId = o.getInt("project_id"),
            projectName = o.str("project_name"),
            pageId = o.optString("page_id"),
            pageName = o.str("page_name"),
            formId = o.optString("form_id"),
            name = o.optString("name"),
            notify = o.optBoolean("notify", true),
            active = o.optBoolean("active", true),
            leadCount = o.optInt("lead_count"),
            lastLeadAt = o.longOrNull("last_lead_at"),
            lastError = o.str("last_error"),
        )
    }
}
