package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.PlanItem

internal class TodayPlanItemsContent(
    private val items: List<PlanItem>,
    private val vm: AppViewModel,
    private val call: (PlanItem) -> Unit,
    private val whatsapp: (PlanItem) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Passes no number and no check action, unlike the indexed content. Each callback is
        // remembered per item, so it stays the same across recompositions until the item changes.
        PlanCard(item, null, onOpen = remember(vm, item) { itemAction1(vm, item) }, onCall = remember(call, item) { callAction(call, item) }, onWhatsApp = remember(whatsapp, item) { whatsappAction(whatsapp, item) }, onCheck = null, modifier = with(scope) { Modifier.animateItem() }, interactive = true)
    }
}
