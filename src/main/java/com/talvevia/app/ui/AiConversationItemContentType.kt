/*
 * Turns a per-message content type function into a per-index one by looking up the message in
 * items.
 */
package com.talvevia.app.ui

import com.talvevia.app.data.AiMessage

internal class AiConversationItemContentType(
    private val contentType: (AiMessage) -> Any?,
    private val items: List<AiMessage>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return this.contentType(items[index])
    }
}
