/*
 * Draws one "later today" plan row inside a lazy list. It looks up the item by index and builds
 * the row's done, call and open callbacks for that item. The row animates its placement when items
 * are added, removed or reordered.
 */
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
    items: List<PlanItem>,
    index: Int,
    vm: AppViewModel,
    call: (Lead) -> Unit,
) {
    // The index must lie within items, or the list access throws.
    val item = items[index]
    // Each callback is remembered against its inputs, so recomposition reuses the same instance
    // until the view model, call action or item changes.
    val complete = remember(vm, item) { CompletePlanItemCallback(vm, item) }
    val callLead = remember(call, item) { CallLeadCallback(call, item) }
    val open = remember(vm, item) { OpenLeadCallback(vm, item) }
    LaterRow(
        item = item,
        onDone = complete,
        onCall = callLead,
        onOpen = open,
        modifier = Modifier.animateItem(),
    )
}
