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

/**
 * Draws one invite row by index. A tap makes that invite the pending access target.
 */
internal class InviteItemContent(
    private val items: List<Invite>,
    private val vm: AppViewModel,
    private val access: Access,
    private val target: MutableState<AccessTarget?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or get throws.
        val inv = items.get(index)
        // Both handlers are remembered per invite, so recomposition reuses them until the invite
        // changes.
        InviteCard(
            invite = inv,
            projects = vm.projects,
            canEdit = TeamLogic.canEditInvite(access, inv),
            onClick = remember(inv) { SetPendingTargetAction(inv, target) },
            onCancel = remember(vm, inv) { CancelInviteAction(vm, inv) },
            modifier = with(p1) { Modifier.animateItem() },
        )
    }
}
