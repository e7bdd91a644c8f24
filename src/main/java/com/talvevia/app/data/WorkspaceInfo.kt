/*
 * Turns one workspace JSON object into a WorkspaceInfo. id and name are required, and getInt or
 * getString throws JSONException when either is missing; role, members and active fall back to
 * owner, 1 and false.
 */
package com.talvevia.app.data

import org.json.JSONObject

/** A workspace entry as returned by the server. */
data class WorkspaceInfo(
    val id: Int,
    val name: String,
    val role: String,     // defaults to owner
    val members: Int,
    val active: Boolean,
) {
    /**
     * Computed from name on every read rather than stored, so it is not part of equals or the copy
     * fields.
     */
    val label get() = TeamLogic.workspaceLabel(name)

    companion object {
        fun from(o: JSONObject) = WorkspaceInfo(
            id = o.getInt("id"),
            name = o.getString("name"),
            role = o.optString("role", "owner"),
            members = o.optInt("members", 1),
            active = o.optBoolean("active"),
        )
    }
}
