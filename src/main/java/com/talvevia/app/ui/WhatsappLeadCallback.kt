/*
 * Wraps a WhatsApp action that takes a lead into a no-argument callback, which passes in the given
 * plan item's lead.
 */
package com.talvevia.app.ui

import com.talvevia.app.data.Lead
import com.talvevia.app.data.PlanItem

internal class WhatsappLeadCallback(
    private val whatsapp: (Lead) -> Unit,
    private val item: PlanItem,
) : () -> Unit {
    override fun invoke() {
        whatsapp(item.lead)
    }
}
