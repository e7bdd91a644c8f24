package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.talvevia.app.AppViewModel
import com.talvevia.app.data.Lead
import com.talvevia.app.data.PlanItem

/** A "later today" row of the plan. */
@Composable
fun LazyItemScope.LaterItemContent(
    item: PlanItem,
    vm: AppViewModel,
    call: (Lead) -> Unit,
) {
    // Each action is rebuilt only when vm or item is a different instance. This keeps LaterRow's
    // callbacks stable.
    val complete2 = remember(vm, item) { CompletePlanItemCallback(vm, item) }
    val call2 = remember(call, item) { CallLeadCallback(call, item) }
    val open = remember(vm, item) { OpenLeadCallback(vm, item) }
    LaterRow(
        item = item,
        onDone = complete2,
        onCall = call2,
        onOpen = open,
        modifier = Modifier.animateItem(),
    )
}
