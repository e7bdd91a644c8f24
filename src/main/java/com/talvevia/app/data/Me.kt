package com.talvevia.app.data

import org.json.JSONObject

/** The signed-in user, their workspace, plan and usage. */
data class Me(
    val user: User,
    val workspaceName: String,
    val hasConnection: Boolean,
    val googleConnected: Boolean = true,
    val hasPassword: Boolean = false,
    val plan: Plan = Plan.FREE,
    val usage: Usage = Usage.NONE,
    val workspaceId: Int = 0,
    // Team access; defaults to what the user's role allows.
    val access: Access = Access.forRole(user.role),
    // Every workspace this user belongs to.
    val workspaces: List<WorkspaceInfo> = emptyList(),
    // Pending team invitations for this user.
    val invitations: List<Invitation> = emptyList(),
    val ai: AiStatus? = null,
    // null when the server omits morning_brief.
    val morningBrief: Boolean? = null,
    // The workspace's business industry; empty when unset.
    val industry: String = "",
) {
    // False when the plan sets no lead limit, true once usage reaches it.
    val leadLimitReached: Boolean
        get() = plan.maxLeads != null && usage.leads >= plan.maxLeads

    // The workspace name formatted for display by TeamLogic.
    val workspaceLabel: String
        get() = TeamLogic.workspaceLabel(workspaceName)

    // True when the user belongs to workspaces but owns none of them.
    val ownsNoWorkspace: Boolean
        get() = workspaces.isNotEmpty() && workspaces.none { it.role == "owner" }

    companion object {
        /**
         * Only user, workspace and workspace.name are required; a missing one throws
         * JSONException, while every other field falls back to a default.
         */
        fun from(o: JSONObject): Me {
            // Parsed first because the access fallback below is derived from this user's role.
            val user = User.from(o.getJSONObject("user"))
            // A missing workspace id reads as 0 and a missing industry as an empty string.
            val ws = o.getJSONObject("workspace")
            // A morning_brief key that is present but not a boolean, such as JSON null, reads as
            // true rather than null.
            return Me(
                user = user,
                workspaceName = ws.getString("name"),
                hasConnection = o.optBoolean("has_connection"),
                // Trailing `true`: an absent google_connected reads as "connected";
                // only an explicit false does not.
                googleConnected = o.optBoolean("google_connected", true),
                hasPassword = o.optBoolean("has_password", false),
                plan = o.optJSONObject("plan")?.let { Plan.from(it) } ?: Plan.FREE,
                usage = o.optJSONObject("usage")?.let { Usage.from(it) } ?: Usage.NONE,
                workspaceId = ws.optInt("id"),
                access = Access.from(o.optJSONObject("access"), user.role),
                workspaces = o.optJSONArray("workspaces").objects { WorkspaceInfo.from(it) },
                invitations = o.optJSONArray("invitations").objects { Invitation.from(it) },
                ai = o.optJSONObject("ai")?.let { AiStatus.from(it) },
                morningBrief = if (o.has("morning_brief")) o.optBoolean("morning_brief", true) else null,
                industry = ws.optString("industry", ""),
            )
        }
    }
}
