/*
 * Binds one message to onRetry, giving a no-argument callback that retries it.
 */
package com.talvevia.app.ui

import com.talvevia.app.data.AiMessage

internal class AiConversationRetry(
    private val onRetry: (AiMessage) -> Unit,
    private val message: AiMessage
) : () -> Unit {

    override fun invoke() {
        this.onRetry(this.message)
    }
}
