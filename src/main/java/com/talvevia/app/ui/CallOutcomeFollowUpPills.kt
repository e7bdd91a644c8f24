package com.talvevia.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvevia.app.data.SalesLogic

private class CallOutcomeFollowUpPills(
    private val follow: MutableState<SalesLogic.FollowUp?>,
) : @Composable FlowRowScope.() -> Unit {

    @Composable
    override fun invoke(scope: FlowRowScope) {
        with(scope) {
            for (followUp in SalesLogic.FollowUp.entries) {
                // One pill per FollowUp entry, tagged by its name. A tap always passes that entry;
                // unlike the status pills, nothing here passes null.
                Pill(followUp.label, selected = callOutcomeFollow(follow) == followUp, onClick = { setCallOutcomeFollow(follow, followUp) }, modifier = Modifier.testTag("follow_" + followUp.name))
            }
        }
    }
}
