/*
 * Draws a coloured stage pill for each status step. The highlighted step is the pending pick in
 * `selected`, or the lead's current status when that pick is null, so null means the status stays
 * as it is.
 */
@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package com.talvevia.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvevia.app.data.Lead
import com.talvevia.app.data.Status

@Composable
internal fun FlowRowScope.CallOutcomeStatusPills(
    steps: List<Status>,
    lead: Lead,
    selected: MutableState<String?>,
) {
    for (step in steps) {
        // Picking the lead's own status resets the pick to null instead of storing the key. If
        // lead.status is "new" and the user taps "new", selected stays null, and that pill still
        // shows as selected through the fallback.
        StagePill(step.label, null, color = step.color, selected = (selected.value ?: lead.status) == step.key, onClick = { selected.value = if (step.key == lead.status) null else step.key }, modifier = Modifier.testTag("call_status_" + step.key))
    }
}
