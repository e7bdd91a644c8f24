/*
 * Describes one link from a spreadsheet tab to a project, with its field mapping, sync status and
 * lead count, and builds it from a JSON object.
 */
package com.talvevia.app.data

import org.json.JSONObject

/**
 * A link from a Google Sheets spreadsheet tab to a project.
 */
data class Connection(
    val id: Int,
    val projectId: Int?,
    val spreadsheetId: String,
    val spreadsheetName: String,
    val tab: String,
    val mapping: Mapping,
    val notify: Boolean,
    val lastSyncedAt: Long?,
    val lastError: String?,
    /** Number of leads created from this sheet. */
    val leadCount: Int,
    val instant: Boolean = false,
) {
    companion object {
        /**
         * The id, spreadsheet_id, spreadsheet_name, tab and mapping keys are read with get calls,
         * which throw JSONException when absent; notify and instant fall back to false and
         * lead_count to 0 when missing.
         */
        fun from(o: JSONObject) = Connection(
            id = o.getInt("id"),
            projectId = o.intOrNull("project_id"),
            spreadsheetId = o.getString("spreadsheet_id"),
            spreadsheetName = o.getString("spreadsheet_name"),
            tab = o.getString("tab"),
            mapping = Mapping.from(o.getJSONObject("mapping")),
            notify = o.optBoolean("notify"),
            lastSyncedAt = o.longOrNull("last_synced_at"),
            lastError = o.str("last_error"),
            leadCount = o.optInt("lead_count"),
            instant = o.optBoolean("instant"),
        )
    }
}
