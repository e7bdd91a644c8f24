/*
 * Draws status pills in the caller's FlowRow. A null pending status falls back to the lead's saved
 * status, so that pill shows as selected.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvevia.app.data.Lead
import com.talvevia.app.data.Status

/** Status pills; picking the lead's current status clears the pending choice. */
@Composable
internal fun FlowRowScope.LeadCallNoteCardStatuses(steps: List<Status>, lead: Lead, status: MutableState<String?>) {
    for (step in steps) {
        // Example: with lead status a, tapping b stores b. Tapping a again stores null rather than
        // a, so no pending change is left.
        StagePill(
            step.label,
            null,
            step.color,
            (status.value ?: lead.status) == step.key,
            { status.value = if (step.key == lead.status) null else step.key },
            Modifier.testTag("popup_status_" + step.key),
        )
    }
}
