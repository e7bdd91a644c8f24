package com.talvevia.app

/**
 * Detach this install's push token from the server, then clear the session.
 *
 * Best effort: if the server call fails the app still signs out locally.
 *
 * [expired] = sign-out because the session died, not because the user asked;
 * the detach call is skipped then.
 */
internal suspend fun AppViewModel.signOut(push: String?, expired: Boolean) {
    // A failed detach is swallowed so the local sign-out still proceeds.
    if (push != null && !expired) runCatching { api.removeDevice(push) }
    // Clear the stored session only if nobody has signed in again meanwhile.
    if (this.token == null) {
        // Both are cleared together so no push token outlives its session.
        prefs.token = null
        prefs.pushToken = null
    }
}
