/*
 * Binds one thread to onOpen, giving a no-argument callback that hands that thread on.
 */
package com.talvevia.app.ui

import com.talvevia.app.data.AiThread

internal class AiThreadOpen(
    private val onOpen: (AiThread) -> Unit,
    private val thread: AiThread
) : () -> Unit {

    override fun invoke() {
        this.onOpen(this.thread)
    }
}
