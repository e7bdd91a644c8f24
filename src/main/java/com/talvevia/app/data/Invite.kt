/*
 * Maps a teammate invite row from JSON. A missing role, scope or project_ids falls back to the
 * same defaults as the constructor: "agent", all projects, and an empty list.
 */
package com.talvevia.app.data

import org.json.JSONObject

// Per-teammate invite row.
data class Invite(
    val id: Int, val email: String, val role: String = "agent",
    val allProjects: Boolean = true, val projectIds: List<Int> = emptyList(),
) {
    companion object {
        fun from(o: JSONObject) = Invite(
            o.getInt("id"), o.getString("email"), o.optString("role", "agent"),
            o.optBoolean("all_projects", true), ints(o.optJSONArray("project_ids")),
        )
    }
}
