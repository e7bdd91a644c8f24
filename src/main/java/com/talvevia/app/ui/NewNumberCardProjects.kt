/*
 * Draws one pill per project in the caller's FlowRow and stores the tapped project's id in the
 * shared state.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvevia.app.data.Project

/** One pill per project; the selected one matches [projectId]. */
@Composable
internal fun FlowRowScope.NewNumberCardProjects(projects: List<Project>, projectId: MutableState<Int?>) {
    // A null id, or one that matches no listed project, leaves every pill unselected.
    for (project in projects) {
        // Tapping the selected pill writes the same id again, so it never clears the choice.
        Pill(
            project.name,
            projectId.value == project.id,
            { projectId.value = project.id },
            Modifier.testTag("popup_project_" + project.id),
        )
    }
}
