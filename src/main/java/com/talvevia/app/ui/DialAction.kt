package com.talvevia.app.ui

import android.content.Context
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.WaitingLead

// Does nothing when the lead has no phone number.
private fun dialAction(wl: WaitingLead, model: AppViewModel, ctx: Context): () -> Unit = {
    wl.lead.phone?.let { phone ->
        model.callStarted(wl.lead)
        // callStarted runs first, so the call is recorded before the dialer takes over.
        dial(ctx, phone)
    }
}
