/*
 * Holds one user record parsed from a JSON object; optional fields fall back to defaults, such as
 * all projects allowed and zero leads.
 */
package com.talvevia.app.data

import org.json.JSONObject

/** The signed-in user or a team member. */
data class User(
    val id: Int, val name: String, val email: String, val picture: String?,
    val role: String, val allProjects: Boolean = true,
    val projectIds: List<Int> = emptyList(), val leadCount: Int = 0,
) {
    /**
     * Exact, case-sensitive match, so "Owner" gives false.
     */
    val isOwner: Boolean get() = role == "owner"
    val roleInfo: Role get() = Role.of(role)

    companion object {
        // getInt and getString throw JSONException when a key is missing, so one bad record fails
        // the whole parse.
        fun from(o: JSONObject) = User(
            id = o.getInt("id"),
            name = o.getString("name"),
            email = o.getString("email"),
            picture = o.str("picture"),
            role = o.getString("role"),
            allProjects = o.optBoolean("all_projects", true),
            projectIds = o.optJSONArray("project_ids").ints(),
            leadCount = o.optInt("lead_count"),
        )
    }
}
