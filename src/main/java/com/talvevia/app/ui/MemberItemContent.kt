/*
 * Renders the user at one lazy-list index as a MemberCard, marked current when its id equals
 * me.user's id, and opens that member through the view model on click.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.Access
import com.talvevia.app.data.Me
import com.talvevia.app.data.User

@Composable
internal fun LazyItemScope.MemberItemContent(
    items: List<User>,
    me: Me?,
    vm: AppViewModel,
    access: Access,
    index: Int,
) {
    val m = items.get(index)
    // If me is null, no card is marked as current.
    val isCurrent = me?.user?.id == m.id
    MemberCard(
        member = m,
        isCurrent = isCurrent,
        projects = vm.projects,
        canManage = access.canManageTeam,
        onClick = remember(vm, m) { OpenMemberAction(vm, m) },
        modifier = Modifier.animateItem(),
    )
}
