/*
 * Builds a click handler that asks the model to open the wrapped lead by its id.
 */
package com.talvevia.app.ui

import com.talvevia.app.AppViewModel
import com.talvevia.app.data.WaitingLead

private fun openLeadAction(model: AppViewModel, wl: WaitingLead): () -> Unit = {
    model.openLead(wl.lead.id)
}
