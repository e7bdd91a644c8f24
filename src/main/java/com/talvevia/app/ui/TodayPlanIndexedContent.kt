package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.FollowUpTimes
import com.talvevia.app.data.Lead
import com.talvevia.app.data.PlanItem

/** A numbered "now" plan card. */
@Composable
internal fun LazyItemScope.TodayPlanIndexedContent(
    items: List<PlanItem>,
    index: Int,
    vm: AppViewModel,
    call: (Lead) -> Unit,
    whatsapp: (Lead) -> Unit,
) {
    val item = items[index]
    // Shown numbering starts at one: index 0 becomes 1.
    val number = index + 1
    // Only items backed by a reminder can be checked off.
    val onDone = if (item.reminderId == null) null else remember(vm, item) { CompletePlanItemCallback(vm, item) }
    // Postponing is offered only for reminder items when the user can edit leads. Otherwise
    // the options are empty, though onLater is still supplied.
    PlanCard(item, number, onOpen = remember(vm, item) { OpenLeadCallback(vm, item) }, onCall = remember(call, item) { CallLeadCallback(call, item) }, onWhatsApp = remember(whatsapp, item) { WhatsappLeadCallback(whatsapp, item) }, onDone = onDone, modifier = Modifier.animateItem(), later = if (item.reminderId == null || !vm.access.canEditLeads) emptyList() else FollowUpTimes.later(FollowUpTimes.now(), item.dueAt), onLater = remember(vm, item) { MoveFollowUpCallback(vm, item) })
}
