/*
 * Parses one pending workspace invitation from JSON, filling in defaults when fields are missing:
 * role "agent", all projects true, needs_code false and workspace_id 0.
 */
package com.talvevia.app.data

import org.json.JSONObject

data class Invitation(
    val id: Int, val workspaceId: Int, val workspaceName: String, val invitedBy: String?,
    val role: String, val allProjects: Boolean, val projectNames: List<String>, val needsCode: Boolean,
) {
    /**
     * Worked out through TeamLogic on each read and not stored, so it follows workspaceName.
     */
    val workspaceLabel get() = TeamLogic.workspaceLabel(workspaceName)
    companion object {
        fun from(o: JSONObject) = Invitation(
            o.getInt("id"), o.optInt("workspace_id"), o.getString("workspace_name"), str(o, "invited_by"),
            o.optString("role", "agent"), o.optBoolean("all_projects", true),
            strings(o.optJSONArray("project_names")), o.optBoolean("needs_code"),
        )
    }
}
