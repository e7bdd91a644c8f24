/*
 * Adds one StagePill per pipeline status, in pipeline order, to an enclosing flow row. Each pill
 * gets the count that byStatus holds for its key.
 */
@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package com.talvevia.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talvevia.app.data.LeadFilters
import com.talvevia.app.data.Project

@Composable
internal fun FlowRowScope.FilterFormStatusRow(
    project: Project,
    draft: MutableState<LeadFilters>
) {
    // remember is keyed on status, so each pill keeps a click lambda that toggles that status key
    // in the draft's statuses.
    for (status in project.pipeline) {
        StagePill(
            status.label,
            project.byStatus[status.key],
            status.color,
            status.key in draft.value.statuses,
            onClick = remember(status) { { draft.value = draft.value.toggleStatus(status.key) } }
        )
    }
}
