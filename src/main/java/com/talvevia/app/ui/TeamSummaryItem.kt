package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvevia.app.data.Me
import com.talvevia.app.data.Team
import com.talvevia.app.data.User

// =====================================================================
// TeamTab — lazy item bodies
// =====================================================================

internal class TeamSummaryItem(
    private val members: List<User>,
    private val team: Team?,
    private val me: Me,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        // A null team or a null invite list shows zero invites. The item keeps no state, so each
        // call re-reads all four counts.
        TeamSummary(
            memberCount = members.size,
            inviteCount = team?.invites?.size ?: 0,
            usedUsers = me.usage.users,
            maxUsers = me.plan.maxUsers,
        )
    }
}
