package com.talvevia.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.WaitingLead

class LegacyTodayWaitingLeadItem(
    private val items: List<WaitingLead>,
    private val vm: AppViewModel,
    private val context: Context,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * slaMinutes is null when projectOf returns null or it has no routing; callbacks read items[i]
     * only when invoked.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {@Suppress("DEPRECATION")WaitingLeadCard(items[i], vm.projectOf(items[i].lead)?.routing?.slaMinutes, vm.countryCode, { vm.firstWaitingResponse(items[i]) }, { vm.showSendMessage(items[i].lead) }, { vm.sendBid(items[i].lead, context) }, with(scope) { Modifier.animateItem() })}
}
