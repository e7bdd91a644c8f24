package com.talvevia.app.data

import org.json.JSONObject

/**
 * What the signed-in seat is allowed to do, as read from the `access` object.
 */
data class Access(
    val role: String,
    val allProjects: Boolean,
    val projectIds: List<Int>,
    val canManage: Boolean,
    val canManageTeam: Boolean,
    val canAssign: Boolean,
    val canDeleteLeads: Boolean,
    /** False for viewers. */
    val canEditLeads: Boolean,
    val ownLeadsOnly: Boolean,
) {
    val roleInfo: Role get() = Role.of(role)

    /** A seat that can look but not change. */
    val viewOnly: Boolean get() = !canEditLeads

    companion object {
        /**
         * Defaults derived from the role alone, used when no `access` object is given.
         */
        fun forRole(role: String): Access {
            // The stored role is r.key rather than the string passed in.
            val r = Role.of(role)
            // Owner and Admin get every flag. Manager can also assign and delete leads. Only
            // Viewer cannot edit, and only Agent is limited to its own leads.
            val staff = r == Role.Owner || r == Role.Admin
            val lead = staff || r == Role.Manager
            return Access(
                role = r.key,
                allProjects = true,
                projectIds = emptyList(),
                canManage = staff,
                canManageTeam = staff,
                canAssign = lead,
                canDeleteLeads = lead,
                canEditLeads = r != Role.Viewer,
                ownLeadsOnly = r == Role.Agent,
            )
        }

        /**
         * Any flag missing from the object defaults to false, except all_projects and
         * can_edit_leads, which default to true. The role is kept as sent and falls back to
         * fallbackRole only when the key is absent.
         */
        fun from(o: JSONObject?, fallbackRole: String): Access =
            if (o == null) forRole(fallbackRole) else Access(
                role = o.optString("role", fallbackRole),
                allProjects = o.optBoolean("all_projects", true),
                projectIds = ints(o.optJSONArray("project_ids")),
                canManage = o.optBoolean("can_manage"),
                canManageTeam = o.optBoolean("can_manage_team"),
                canAssign = o.optBoolean("can_assign"),
                canDeleteLeads = o.optBoolean("can_delete_leads"),
                canEditLeads = o.optBoolean("can_edit_leads", true),
                ownLeadsOnly = o.optBoolean("own_leads_only"),
            )
    }
}
