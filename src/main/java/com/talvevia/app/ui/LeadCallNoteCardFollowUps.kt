/*
 * Draws follow-up pills inside the caller's FlowRow and writes the tapped choice into the shared
 * state.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvevia.app.data.SalesLogic

/** One pill per follow-up choice. */
@Composable
internal fun FlowRowScope.LeadCallNoteCardFollowUps(follow: MutableState<SalesLogic.FollowUp>) {
    // The state is a non-null enum value and every entry gets a pill, so exactly one pill is
    // selected.
    for (followUp in SalesLogic.FollowUp.entries) {
        // The tag adds the enum name, so each pill's tag is unique.
        Pill(
            followUp.label,
            follow.value == followUp,
            { follow.value = followUp },
            Modifier.testTag("popup_follow_" + followUp.name),
        )
    }
}
