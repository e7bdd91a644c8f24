/*
 * Holds one lead from an AI answer and builds it from a JSON object, filling in defaults where
 * fields are absent: the name falls back to "Lead", the status label is worked out from the raw
 * status, and the colour falls back to "grey".
 */
package com.talvevia.app.data

import org.json.JSONObject

/** One lead as returned by TalveVia AI. */
data class AiLeadItem(
    val id: Int,
    val name: String,
    /** Raw lead status. */
    val status: String,
    val statusLabel: String,
    val statusColor: String,
    val projectName: String?,
    val phone: String?,
    val assigneeName: String?,
    val lastContactAt: Long?,
    val createdAt: Long?,
    /** Optional note about this lead. */
    val note: String?,
) {
    companion object {
        /**
         * A missing id reads as 0 and a missing status as the empty string, since optInt and
         * optString return those defaults instead of throwing.
         */
        fun from(o: JSONObject): AiLeadItem {
            // Read once so the same raw value is both stored and used to derive the label when
            // status_label is absent.
            val status = o.optString("status")
            return AiLeadItem(
                id = o.optInt("id"),
                name = o.optString("name").ifEmpty { "Lead" },
                status = status,
                statusLabel = o.str("status_label") ?: statusLabel(status),
                statusColor = o.str("status_color") ?: "grey",
                projectName = o.str("project_name"),
                phone = o.str("phone"),
                assigneeName = o.str("assignee_name"),
                lastContactAt = o.longOrNull("last_contact_at"),
                createdAt = o.longOrNull("created_at"),
                note = o.str("note"),
            )
        }
    }
}
