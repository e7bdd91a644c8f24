package com.talvevia.app.ui

import androidx.compose.runtime.MutableState
import com.talvevia.app.data.CallOutcome
import com.talvevia.app.data.Lead
import com.talvevia.app.data.Project
import com.talvevia.app.data.SalesLogic

/**
 * Bundles the values the outcome action needs so it can be handed over as a no-argument callback.
 */
class SalesScreensLambda12(
    private val outcome: CallOutcome,
    private val project: Project,
    private val lead: Lead,
    private val statusState: MutableState<String?>,
    private val followState: MutableState<SalesLogic.FollowUp?>,
    private val inputState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = salesScreensOutcomeAction(outcome, project, lead, statusState, followState, inputState)
}
