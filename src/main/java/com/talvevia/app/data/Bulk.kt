/*
 * Supports acting on several selected projects at once: toggling the selection, finding shared
 * statuses, finding eligible assignees and wording the result.
 */
package com.talvevia.app.data

object Bulk {
    fun toggle(selected: Set<Int>, id: Int) =
        if (id in selected) selected - id else selected + id

    fun commonStatuses(projects: List<Project>): List<Status> {
        if (projects.isEmpty()) return emptyList()
        // Keeps the first project's order, and keeps a status only if every project has one with
        // the same key.
        return projects.first().pipeline.filter { status ->
            projects.all { project -> project.pipeline.any { it.key == status.key } }
        }
    }

    fun assignees(members: List<User>, projectIds: Set<Int>) =
        members.filter { member -> projectIds.all { TeamLogic.canWorkProject(member, it) } }

    /**
     * For example, (1, 2, "moved") gives "1 lead moved · 2 skipped".
     */
    fun resultMessage(updated: Int, skipped: Int, verb: String) =
        "$updated lead${if (updated == 1) "" else "s"} $verb" +
            if (skipped > 0) " · $skipped skipped" else ""
}
