/*
 * Binds a view model and a plan item into a no-argument callback that opens the item's lead by its
 * id.
 */
package com.talvevia.app.ui

import com.talvevia.app.AppViewModel
import com.talvevia.app.data.PlanItem

internal class OpenLeadCallback(
    private val vm: AppViewModel,
    private val item: PlanItem,
) : () -> Unit {
    override fun invoke() {
        vm.openLead(item.lead.id)
    }
}
