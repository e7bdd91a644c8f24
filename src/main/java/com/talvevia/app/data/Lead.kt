/*
 * Builds an immutable lead record from one JSON object. Required fields (id, name, status,
 * created_at) are read with throwing getters, so a missing one aborts parsing with a
 * JSONException. Optional fields go through nullable helpers, and the two map fields are copied
 * key by key. contacted and isRepeat are derived from nullable fields rather than stored.
 */
package com.talvevia.app.data

import org.json.JSONObject

data class Lead(
    val id: Int,
    val name: String,
    val phone: String?,
    val email: String?,
    val source: String?,
    val city: String?,
    val status: String,
    val assignedTo: Int?,
    val assigneeName: String?,
    val extra: Map<String, String>,
    val fromSheet: Boolean,
    val createdAt: Long,
    val projectId: Int? = null,
    val projectName: String? = null,
    val statusLabel: String = statusLabel(status),
    val statusColor: String = "grey",
    val custom: Map<Int, String> = emptyMap(),
    val firstContactAt: Long? = null,
    val duplicateOf: Int? = null,
) {
    /**
     * Becomes true as soon as a first-contact time is present, so there is no separate flag to
     * keep in sync.
     */
    val contacted: Boolean get() = firstContactAt != null
    /**
     * A lead counts as a repeat whenever duplicateOf holds another lead's id.
     */
    val isRepeat: Boolean get() = duplicateOf != null
    companion object {
        fun from(o: JSONObject): Lead {
            // optJSONObject gives null when "extra" is absent or not an object, which leaves extra
            // empty.
            val extraObj = o.optJSONObject("extra")
            val extra = mutableMapOf<String, String>()
            // Values are read with optString, so non-string values are stored as their text form;
            // {"budget": 5} stores "5".
            extraObj?.keys()?.let { keys ->
                while (keys.hasNext()) { val k = keys.next(); extra[k] = extraObj.optString(k) }
            }
            // custom keys are numeric field ids; non-numeric ones are skipped.
            val customObj = o.optJSONObject("custom")
            val custom = mutableMapOf<Int, String>()
            // Example: {"12":"x","a":"y"} yields {12="x"}.
            customObj?.keys()?.let { keys ->
                while (keys.hasNext()) { val k = keys.next(); k.toIntOrNull()?.let { custom[it] = customObj.optString(k) } }
            }
            // Status is read once so the fallback label is computed from the same value that is
            // stored.
            val status = o.getString("status")
            // Values sent as status_label and status_color take precedence; otherwise the same
            // fallbacks as the constructor defaults apply.
            return Lead(
                id = o.getInt("id"),
                name = o.getString("name"),
                phone = str(o, "phone")?.let { PhoneUtils.display(it) },
                email = str(o, "email"),
                source = str(o, "source"),
                city = str(o, "city"),
                status = status,
                assignedTo = intOrNull(o, "assigned_to"),
                assigneeName = str(o, "assignee_name"),
                extra = extra,
                fromSheet = o.optBoolean("from_sheet"),
                createdAt = o.getLong("created_at"),
                projectId = intOrNull(o, "project_id"),
                projectName = str(o, "project_name"),
                statusLabel = str(o, "status_label") ?: statusLabel(status),
                statusColor = str(o, "status_color") ?: "grey",
                custom = custom,
                firstContactAt = longOrNull(o, "first_contact_at"),
                duplicateOf = intOrNull(o, "duplicate_of"),
            )
        }
    }
}
