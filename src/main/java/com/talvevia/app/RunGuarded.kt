package com.talvevia.app

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Run a screen call, surfacing failure on the shared banner instead of crashing. */
internal fun AppViewModel.launch(block: suspend () -> Unit) {
    viewModelScope.launch {
        try { block() } catch (e: Exception) {
            // Cancellation means the call was abandoned, not that it broke, so it
            // is rethrown instead of being reported.
            if (e is CancellationException) throw e
            // Only Exception is caught, so Errors still crash; every other failure goes to fail.
            fail(e)
        }
    }
}
