/*
 * Binds a view model and a plan item into a no-argument callback that hands the item to the view
 * model's completePlanItem.
 */
package com.talvevia.app.ui

import com.talvevia.app.AppViewModel
import com.talvevia.app.data.PlanItem

internal class CompletePlanItemCallback(
    private val vm: AppViewModel,
    private val item: PlanItem,
) : () -> Unit {
    override fun invoke() {
        vm.completePlanItem(item)
    }
}
