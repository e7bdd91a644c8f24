/*
 * Models one lead intake with its settings, lead counters and last error, and builds it from a
 * JSON object through the companion's from factory.
 */
package com.talvevia.app.data

import org.json.JSONObject

/** A lead intake and its operational status. */
data class LeadSource(
    val id: Int,
    val kind: String,
    val name: String,
    val projectId: Int,
    val projectName: String?,
    val active: Boolean,
    val notify: Boolean,
    val leadCount: Int,
    val lastLeadAt: Long?,
    val lastError: String?,
    val url: String,
    val formUrl: String?,
    val key: String?,
) {
    companion object {
        /**
         * Throws JSONException when id, kind, name or project_id is absent or not convertible;
         * when absent, active and notify default to true, lead_count to 0 and url to an empty
         * string.
         */
        fun from(o: JSONObject) = LeadSource(
            id = o.getInt("id"),
            kind = o.getString("kind"),
            name = o.getString("name"),
            projectId = o.getInt("project_id"),
            projectName = o.str("project_name"),
            active = o.optBoolean("active", true),
            notify = o.optBoolean("notify", true),
            leadCount = o.optInt("lead_count"),
            lastLeadAt = o.longOrNull("last_lead_at"),
            lastError = o.str("last_error"),
            url = o.optString("url"),
            formUrl = o.str("form_url"),
            key = o.str("key"),
        )
    }
}
