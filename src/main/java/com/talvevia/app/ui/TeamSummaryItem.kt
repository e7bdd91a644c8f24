package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvevia.app.data.Me
import com.talvevia.app.data.Team
import com.talvevia.app.data.User

@Composable
internal fun LazyItemScope.TeamSummaryItem(
    members: List<User>,
    team: Team?,
    me: Me,
) {
    // A null team shows zero invites. The item keeps no state, so each call re-reads all four
    // counts.
    TeamSummary(
        memberCount = members.size,
        inviteCount = team?.invites?.size ?: 0,
        usedUsers = me.usage.users,
        maxUsers = me.plan.maxUsers,
    )
}
