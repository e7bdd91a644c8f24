/*
 * Renders one conversation row chosen by index. A message from the user becomes a UserBubble with
 * a retry callback bound to that message. Every other message becomes an AssistantMessage. Only a
 * message that is still streaming gets the pulse steps; a finished one gets an empty list.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvevia.app.data.AiCard
import com.talvevia.app.data.AiMessage

internal class AiConversationItem(
    private val items: List<AiMessage>,
    private val onRetry: (AiMessage) -> Unit,
    private val steps: List<PulseStep>,
    private val busyActions: Set<Int>,
    private val onOpenLead: (Int) -> Unit,
    private val onConfirm: (AiCard.Action) -> Unit,
    private val onCancel: (AiCard.Action) -> Unit,
    private val onUndo: (AiCard.Action) -> Unit,
    private val onRate: (Int, Boolean, (() -> Unit)?) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        scope.run {
            // index must lie within items, or the list lookup throws.
            val message = items[index]
            if (message.fromUser) {
                UserBubble(message, AiConversationRetry(onRetry, message))
                // Because run is inline, this return leaves invoke itself, so a user message never
                // reaches the assistant branch.
                return
            }

            AssistantMessage(
                msg = message,
                pulse = if (message.streaming) steps else emptyList(),
                busyActions = busyActions,
                onOpenLead = onOpenLead,
                onConfirm = onConfirm,
                onCancel = onCancel,
                onUndo = onUndo,
                onRate = onRate
            )
        }
    }
}
