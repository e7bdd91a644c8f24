package com.talvevia.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.WaitingLead

/**
 * slaMinutes is null when projectOf returns null or it has no routing; callbacks read wl only
 * when invoked.
 */
@Composable
internal fun LazyItemScope.LegacyTodayWaitingLeadItem(wl: WaitingLead, vm: AppViewModel, context: Context) {
    WaitingLeadCard(wl, vm.projectOf(wl.lead)?.routing?.slaMinutes, vm.countryCode, { vm.firstWaitingResponse(wl) }, { vm.showSendMessage(wl.lead) }, { vm.sendBid(wl.lead, context) }, Modifier.animateItem())
}
