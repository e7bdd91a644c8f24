/*
 * Renders the waiting lead at index i as a card in a lazy list, with its actions routed to the
 * view model.
 */
package com.talvevia.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.WaitingLead

@Composable
internal fun LazyItemScope.LegacyTodayWaitingLeadItem(items: List<WaitingLead>, i: Int, vm: AppViewModel, context: Context) {
    // SLA minutes are null when projectOf or its routing yields null; the lambdas run only when
    // the card fires them.
    WaitingLeadCard(items[i], vm.projectOf(items[i].lead)?.routing?.slaMinutes, vm.countryCode, { vm.firstWaitingResponse(items[i]) }, { vm.showSendMessage(items[i].lead) }, { vm.sendBid(items[i].lead, context) }, Modifier.animateItem())
}
