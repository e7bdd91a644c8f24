/*
 * Draws one selectable pill per SalesLogic.FollowUp entry inside a FlowRow and writes the tapped
 * entry into the caller's shared state, so at most one follow-up shows as selected at a time.
 */
@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package com.talvevia.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvevia.app.data.SalesLogic

@Composable
internal fun FlowRowScope.CallOutcomeFollowUpPills(
    follow: MutableState<SalesLogic.FollowUp?>,
) {
    for (followUp in SalesLogic.FollowUp.entries) {
        // Tapping the already selected pill stores it again, so these pills never clear the state
        // back to null.
        Pill(followUp.label, selected = follow.value == followUp, onClick = { follow.value = followUp }, modifier = Modifier.testTag("follow_" + followUp.name))
    }
}
