/*
 * Builds the Team tab title with a subtitle of workspace label and member count, and adds an
 * invite button only when access allows managing the team; pressing it sets the caller-owned
 * target to the new-invite case.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvevia.app.data.Access
import com.talvevia.app.data.Me
import com.talvevia.app.data.User

/** The Team tab's title row, with an invite button beside "Team" for those
 * who can manage the team. */
@Composable
internal fun LazyItemScope.TeamTabHeader(
    me: Me?,
    access: Access,
    members: List<User>,
    target: MutableState<AccessTarget?>,
) {
    // Null while me is unknown, so no subtitle; one member reads "1 member", three read "3
    // members".
    val sub = me?.let { "${it.workspaceLabel} · ${members.size} member" + if (members.size == 1) "" else "s" }
    ScreenTitle("Team", sub, actions = if (access.canManageTeam) ({
        RoundIconButton(Icons.Rounded.PersonAdd, "Invite a teammate", { target.value = AccessTarget.NewInvite }, modifier = Modifier.testTag("invite_open"), true)
    }) else null)
}
