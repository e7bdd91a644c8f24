/*
 * Builds a project's sheet connection from one JSON object, defaulting notify to true and leaving
 * spreadsheet id empty and lead count zero when absent.
 */
package com.talvevia.app.data

import org.json.JSONObject

/** A project's Google Sheets connection + last sync state. */
data class ProjectConnection(
    val id: Int,
    val spreadsheetName: String,
    val tab: String,
    val notify: Boolean,
    val lastSyncedAt: Long?,
    val lastError: String?,
    val spreadsheetId: String = "",
    val leadCount: Int = 0,
) {
    companion object {
        /**
         * getInt and getString throw JSONException when id, spreadsheet_name or tab is missing, so
         * such an object fails here instead of yielding a partial connection.
         */
        fun from(o: JSONObject) = ProjectConnection(
            id = o.getInt("id"),
            spreadsheetName = o.getString("spreadsheet_name"),
            tab = o.getString("tab"),
            notify = o.optBoolean("notify", true),
            lastSyncedAt = o.longOrNull("last_synced_at"),
            lastError = o.str("last_error"),
            spreadsheetId = o.optString("spreadsheet_id"),
            leadCount = o.optInt("lead_count"),
        )
    }
}
