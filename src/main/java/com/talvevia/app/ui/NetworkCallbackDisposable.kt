/*
 * Undoes an OnlineNetworkCallback registration when the Compose effect that made it leaves
 * composition.
 */
package com.talvevia.app.ui

import android.net.ConnectivityManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class NetworkCallbackDisposable(
        private val registered: Boolean,
        private val scope: DisposableEffectScope,
        private val cm: ConnectivityManager?,
        private val callback: OnlineNetworkCallback
) : DisposableEffectResult {
    override fun dispose() {
        // Unregistering is tried only when the registered flag is set, and a null manager makes
        // the safe call do nothing.
        if (this.registered) {
            // Failures while unregistering are ignored.
            kotlin.runCatching { cm?.unregisterNetworkCallback(callback) }
        }
    }
}
