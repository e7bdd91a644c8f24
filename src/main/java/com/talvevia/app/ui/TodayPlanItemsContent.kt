/*
 * Shows a plan card for one item with no number. Its open, call and WhatsApp callbacks are
 * remembered and rebuilt only when the view model, item or handler changes.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.Lead
import com.talvevia.app.data.PlanItem

/** A "worth a call" plan card. */
@Composable
internal fun LazyItemScope.TodayPlanItemsContent(
    item: PlanItem,
    vm: AppViewModel,
    call: (Lead) -> Unit,
    whatsapp: (Lead) -> Unit,
) {
    // Unlike the numbered card, onDone is null and no later options or onLater are passed.
    PlanCard(item, null, onOpen = remember(vm, item) { OpenLeadCallback(vm, item) }, onCall = remember(call, item) { CallLeadCallback(call, item) }, onWhatsApp = remember(whatsapp, item) { WhatsappLeadCallback(whatsapp, item) }, onDone = null, modifier = Modifier.animateItem())
}
