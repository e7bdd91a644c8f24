/*
 * Binds one thread to onDelete, giving a no-argument callback that hands that thread on.
 */
package com.talvevia.app.ui

import com.talvevia.app.data.AiThread

internal class AiThreadDelete(
    private val onDelete: (AiThread) -> Unit,
    private val thread: AiThread
) : () -> Unit {

    override fun invoke() {
        this.onDelete(this.thread)
    }
}
