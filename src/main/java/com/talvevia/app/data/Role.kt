package com.talvevia.app.data

/**
 * A member's role in a workspace.
 *
 * Only the PRESENTATION of a role lives here: its label, a short description for the member list,
 * its article for sentences, and the set an inviter may hand out, which is not the same as the full
 * set a member can hold in the data model.
 */
enum class Role(val key: String, val label: String, val blurb: String) {
    /**
     * Keys are what of() matches against stored values, so renaming one makes existing data fall
     * back to Agent, or to Manager for "member".
     */
    Owner("owner", "Owner", "Created this workspace. Full control, including the plan."),
    Admin("admin", "Admin", "Full control: projects, sheets, settings and the team."),
    Manager("manager", "Manager", "Every lead in their projects. Assigns, edits and deletes them."),
    Agent("agent", "Agent", "Only the leads assigned to them. Calls, updates status and adds notes."),
    Viewer("viewer", "Viewer", "Read-only: sees the leads in their projects but can't change them.");

    /** For sentences like "They are a viewer". */
    val withArticle: String get() = (if (label.first().lowercaseChar() in "aeiou") "an " else "a ") + label.lowercase()

    /**
     * ASSIGNABLE is kept apart from entries: of() can still return Owner for a stored key, but
     * Owner is never offered when inviting or promoting.
     */
    companion object {
        /** Unknown keys fall back to Agent; the legacy "member" key maps to Manager. */
        fun of(key: String?): Role =
            entries.firstOrNull { it.key == key } ?: if (key == "member") Manager else Agent

        /** What an owner or admin may invite or promote someone to. `owner` is never grantable. */
        val ASSIGNABLE = listOf(Admin, Manager, Agent, Viewer)
    }
}
