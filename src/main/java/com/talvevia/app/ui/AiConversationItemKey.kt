/*
 * Turns a per-message key function into a per-index one through items[index].
 */
package com.talvevia.app.ui

import com.talvevia.app.data.AiMessage

internal class AiConversationItemKey(
    private val key: (AiMessage) -> Any,
    private val items: List<AiMessage>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return this.key(items[index])
    }
}
