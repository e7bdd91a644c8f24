package com.talvevia.app.data

/** An AI action together with the lead it touched, if any. */
data class AiActionResult(val action: AiCard.Action, val lead: Lead?)
