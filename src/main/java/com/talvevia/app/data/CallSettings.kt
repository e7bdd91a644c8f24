package com.talvevia.app.data

/**
 * Settings for call logging. Off by default.
 */
data class CallSettings(
    val enabled: Boolean = false,
    /** Ask for a note after a call that was an actual conversation. */
    val askAfterLeadCalls: Boolean = true,
    /** Offer to make a lead out of a call with a number we have never heard of. */
    val offerNewNumbers: Boolean = true,
    /** Leave numbers already saved in the phone alone. */
    val skipContacts: Boolean = true,
    /** Who is calling, on the screen while it rings. */
    val callerId: Boolean = true,
)
