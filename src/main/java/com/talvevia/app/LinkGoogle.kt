package com.talvevia.app

/** Fetches the Google link URL and hands it to [open]. */
internal fun AppViewModel.linkGoogle(open: (String) -> Unit) = launch {
    // A failed fetch never reaches open; launch reports it instead.
    open(api.googleLinkUrl())
}
