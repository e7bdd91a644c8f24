/*
 * Fills the caller's FlowRow with follow-up pills that share one state, which the tapped pill
 * overwrites.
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
internal fun FlowRowScope.NewNumberCardFollowUps(follow: MutableState<SalesLogic.FollowUp>) {
    // Because the enum state is never null and all entries are looped, one pill is always marked
    // selected.
    for (followUp in SalesLogic.FollowUp.entries) {
        // Tags come from the entry name.
        Pill(
            followUp.label,
            follow.value == followUp,
            { follow.value = followUp },
            Modifier.testTag("popup_follow_" + followUp.name),
        )
    }
}
