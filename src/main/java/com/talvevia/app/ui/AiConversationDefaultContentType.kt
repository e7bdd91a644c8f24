/*
 * Content-type function that returns null for every message.
 */
package com.talvevia.app.ui

import com.talvevia.app.data.AiMessage

internal object AiConversationDefaultContentType : (AiMessage) -> Nothing? {
    override fun invoke(item: AiMessage): Nothing? {
        return null
    }
}
