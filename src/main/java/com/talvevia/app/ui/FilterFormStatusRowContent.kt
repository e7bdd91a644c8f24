package com.talvevia.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talvevia.app.data.LeadFilters
import com.talvevia.app.data.Project

/**
 * One stage pill per pipeline status, in pipeline order. A status missing from byStatus passes a
 * null count. Tapping toggles that key, so several statuses can be selected.
 */
internal class FilterFormStatusRowContent(
    private val project: Project,
    private val draft: MutableState<LeadFilters>
) : Function3<FlowRowScope?, Composer?, Int, Unit> {
    override fun invoke(
        p1: FlowRowScope?,
        p2: Composer?,
        p3: Int
    ) {
        run {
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
    }
}
