package com.talvevia.app.data

import org.json.JSONObject

/** One Meta Lead Form discovered on a connected page. [archived] is true
 *  for forms whose status is ARCHIVED. If the form is already bound,
 *  [connectedFormId]/[connectedProjectId]/[connectedProjectName] point
 *  at the existing binding. */
data class MetaPageForm(
    val formId: String,
    val name: String,
    val status: String,
    val leadsCount: Int?,
    val connectedFormId: Int?,
    val connectedProjectId: Int?,
    val connectedProjectName: String?,
) {
    val archived get() = status.equals("ARCHIVED", ignoreCase = true)

    companion object {
        // form_id is required and getString throws without it; leads_count that is absent or JSON
        // null becomes null, not 0.
        fun from(o: JSONObject): MetaPageForm {
            // Without a connected object, all three binding fields stay null; inside it, a missing
            // id or project_id reads as 0.
            val conn = o.optJSONObject("connected")
            return MetaPageForm(
                formId = o.getString("form_id"),
                name = o.optString("name"),
                status = o.optString("status"),
                leadsCount = if (o.isNull("leads_count") || !o.has("leads_count")) null else o.optInt("leads_count"),
                connectedFormId = conn?.optInt("id"),
                connectedProjectId = conn?.optInt("project_id"),
                connectedProjectName = conn?.str("project_name"),
            )
        }
    }
}
