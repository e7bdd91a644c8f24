package com.talvevia.app.ui

import androidx.compose.runtime.MutableState
import com.talvevia.app.data.CallOutcome
import com.talvevia.app.data.Lead
import com.talvevia.app.data.Project
import com.talvevia.app.data.SalesLogic

/**
 * Picking an outcome: remembers its key and preselects the status and follow-up it most
 * plausibly wants; both stay editable.
 */
internal fun pickCallOutcome(
    outcome: CallOutcome,
    project: Project?,
    lead: Lead,
    statusState: MutableState<String?>,
    followState: MutableState<SalesLogic.FollowUp?>,
    pickedState: MutableState<String?>,
) {
    pickedState.value = outcome.key
    statusState.value = SalesLogic.suggestedStatus(outcome, project, lead.status)
    followState.value = SalesLogic.suggestedFollowUp(outcome)
}
