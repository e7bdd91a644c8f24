package com.talvevia.app.data

object TeamLogic {

    // ---- Team Management page -------------------------------------------------

    /** The workspace name with a trailing "'s team" stripped. */
    fun workspaceLabel(name: String): String {
        // For example "Acme's team" becomes "Acme". A curly apostrophe also matches. If stripping
        // leaves nothing, the trimmed original is returned instead.
        val cleaned = name.trim().replace(Regex("""\s*['’]s\s+team$""", RegexOption.IGNORE_CASE), "").trim()
        return cleaned.ifEmpty { name.trim() }
    }

    /** Members grouped by role in role order, each group sorted by name; empty groups are dropped. */
    fun grouped(members: List<User>): List<Pair<Role, List<User>>> = Role.entries
        .mapNotNull { role ->
            members.filter { it.roleInfo == role }
                .sortedBy { it.name.lowercase() }
                .takeIf { it.isNotEmpty() }
                ?.let { role to it }
        }

    /** The roles the picker may show. */
    fun rolesICanGive(me: Access): List<Role> = when (me.roleInfo) {
        Role.Owner -> Role.ASSIGNABLE
        // Admin is left out, so only the Owner can grant Admin.
        Role.Admin -> Role.ASSIGNABLE - Role.Admin
        else -> emptyList()
    }

    /** Whether [me] may change [member]'s role/access. */
    fun canEdit(me: Access, myId: Int, member: User): Boolean {
        if (!me.canManageTeam) return false
        // Nobody may edit their own role, not even the Owner.
        if (member.id == myId) return false
        if (member.roleInfo == Role.Owner) return false
        // Only the Owner may edit an Admin, which matches rolesICanGive, where Admins cannot hand
        // out Admin.
        if (member.roleInfo == Role.Admin && me.roleInfo != Role.Owner) return false
        return true
    }

    /**
     * Invites follow the same Admin rule as canEdit. Any other invite is editable by anyone who
     * can manage the team.
     */
    fun canEditInvite(me: Access, invite: Invite): Boolean =
        me.canManageTeam && (Role.of(invite.role) != Role.Admin || me.roleInfo == Role.Owner)

    /** Admin and Owner always carry full access, so project picks don't apply to them. */
    fun validAccess(role: Role, allProjects: Boolean, projectIds: Collection<Int>): Boolean =
        role == Role.Owner || role == Role.Admin || allProjects || projectIds.isNotEmpty()

    /** Compact scope label for a member's access. */
    fun accessLabel(role: String, allProjects: Boolean, projectIds: List<Int>, projects: List<Project>): String {
        if (Role.of(role) == Role.Owner || Role.of(role) == Role.Admin) return "Everything"
        if (allProjects) return "All projects"

        // Ids with no matching project are dropped. If none resolve, the label falls back to a
        // count, e.g. two unknown ids give "2 projects".
        val names = projectIds.mapNotNull { id -> projects.firstOrNull { it.id == id }?.name }
        return when {
            names.isEmpty() ->
                if (projectIds.isEmpty()) "No projects" else "${projectIds.size} project${if (projectIds.size == 1) "" else "s"}"
            // With four names this gives "A, B +2 more".
            names.size <= 2 -> names.joinToString(", ")
            else -> names.take(2).joinToString(", ") + " +${names.size - 2} more"
        }
    }

    // ---- Leads: assignment + who can work what --------------------------------

    /** A member must be able to see the project; viewers never can work one. */
    fun canWorkProject(member: User, projectId: Int?): Boolean {
        // This is checked first, so a viewer with allProjects still cannot work leads.
        if (member.roleInfo == Role.Viewer) return false
        // A null projectId is only workable by an Owner, an Admin or a member with all projects.
        return member.roleInfo == Role.Owner || member.roleInfo == Role.Admin ||
            member.allProjects || (projectId != null && projectId in member.projectIds)
    }

    /** The people you can actually hand a lead to. */
    fun assignable(members: List<User>, projectId: Int?): List<User> =
        members.filter { canWorkProject(it, projectId) }

    /** The action rights a member has on leads. */
    data class LeadRights(
        val changeStatus: Boolean,
        val assign: Boolean,
        val edit: Boolean,
        val delete: Boolean,
        val notes: Boolean,
    )

    /**
     * Status changes, edits and notes all share canEditLeads.
     */
    fun leadRights(me: Access) = LeadRights(
        changeStatus = me.canEditLeads,
        assign = me.canAssign,
        edit = me.canEditLeads,
        delete = me.canDeleteLeads,
        notes = me.canEditLeads,
    )

    // ---- Invitations -----------------------------------------------------------

    fun invitationTitle(inv: Invitation): String {
        val who = inv.invitedBy ?: "Someone"
        val where = inv.workspaceLabel
        return "$who invited you to join $where as ${Role.of(inv.role).withArticle}"
    }

    fun invitationScope(inv: Invitation): String = when {
        Role.of(inv.role) == Role.Admin -> "Full control of the workspace"
        inv.allProjects -> "All projects"
        inv.projectNames.isEmpty() -> "Chosen projects"
        else -> inv.projectNames.joinToString(", ")
    }
}
