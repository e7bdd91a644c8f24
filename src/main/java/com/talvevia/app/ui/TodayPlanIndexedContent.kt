package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.FollowUpTimes
import com.talvevia.app.data.PlanItem

internal class TodayPlanIndexedContent(
    private val items: List<PlanItem>,
    private val vm: AppViewModel,
    private val call: (PlanItem) -> Unit,
    private val whatsapp: (PlanItem) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Shown numbering starts at one: index 0 becomes 1.
        val number = index + 1
        // Only items backed by a reminder can be checked off.
        val onCheck = if (item.reminderId == null) null else remember(vm, item) { reminderAction(vm, item) }
        // Postponing is offered only for reminder items when the user can edit leads. Otherwise
        // the options are empty, though onPostpone is still supplied.
        PlanCard(item, number, onOpen = remember(vm, item) { itemAction2(vm, item) }, onCall = remember(call, item) { callAction(call, item) }, onWhatsApp = remember(whatsapp, item) { whatsappAction(whatsapp, item) }, onCheck = onCheck, modifier = with(scope) { Modifier.animateItem() }, postponeOptions = if (item.reminderId == null || !vm.access.canEditLeads) emptyList() else FollowUpTimes.later(FollowUpTimes.now(), item.dueAt), onPostpone = remember(vm, item) { dueAction(vm, item) })
    }
}
