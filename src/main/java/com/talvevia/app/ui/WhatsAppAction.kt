package com.talvevia.app.ui

import android.content.Context
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.WaitingLead

// Does nothing when the lead has no phone number.
private fun whatsAppAction(wl: WaitingLead, model: AppViewModel, ctx: Context): () -> Unit = {
    wl.lead.phone?.let { phone ->
        model.whatsappSent(wl.lead)
        // The send is recorded before WhatsApp opens, and the model's country code goes with the
        // number.
        openWhatsApp(ctx, phone, model.countryCode, wl.lead.name)
    }
}
