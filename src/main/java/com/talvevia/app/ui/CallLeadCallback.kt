/*
 * Wraps an action that takes a lead into a no-argument callback, which passes in the given plan
 * item's lead.
 */
package com.talvevia.app.ui

import com.talvevia.app.data.Lead
import com.talvevia.app.data.PlanItem

internal class CallLeadCallback(
    private val call: (Lead) -> Unit,
    private val item: PlanItem,
) : () -> Unit {
    override fun invoke() {
        call(item.lead)
    }
}
