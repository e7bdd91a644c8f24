/*
 * Mirrors network availability into a Compose Boolean state, writing it through the given Handler
 * rather than on the callback's thread.
 */
package com.talvevia.app.ui

import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler

import androidx.compose.runtime.MutableState

class OnlineNetworkCallback internal constructor(
        private val main: Handler,
        private val state: MutableState<Boolean>
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        main.post { state.value = true }
    }

    /**
     * Each lost network sets false, whatever other networks remain.
     */
    override fun onLost(network: Network) {
        main.post { state.value = false }
    }
}
