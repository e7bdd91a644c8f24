/*
 * Renders the invite at one lazy-list index as an InviteCard. A click stores the invite as the
 * pending access target, and the cancel button passes it to the view model.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.Access
import com.talvevia.app.data.Invite
import com.talvevia.app.data.TeamLogic

@Composable
internal fun LazyItemScope.InviteItemContent(
    items: List<Invite>,
    vm: AppViewModel,
    access: Access,
    target: MutableState<AccessTarget?>,
    index: Int,
) {
    val inv = items.get(index)
    // The remember calls key each callback on the invite (and the view model), so recomposition
    // reuses a callback until one of those keys changes.
    InviteCard(
        invite = inv,
        projects = vm.projects,
        canEdit = TeamLogic.canEditInvite(access, inv),
        onClick = remember(inv) { SetPendingTargetAction(inv, target) },
        onCancel = remember(vm, inv) { CancelInviteAction(vm, inv) },
        modifier = Modifier.animateItem(),
    )
}
