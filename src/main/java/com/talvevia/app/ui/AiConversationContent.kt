/*
 * Wraps a whole conversation in one object: the constructor captures the messages, pulse steps,
 * busy action set and every callback, and the composable invoke passes each of them by name,
 * unchanged, to AiConversation.
 */
package com.talvevia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talvevia.app.data.AiCard
import com.talvevia.app.data.AiMessage

internal class AiConversationContent(
    private val items: List<AiMessage>,
    private val steps: List<PulseStep>,
    private val busyActions: Set<Int>,
    private val onRetry: (AiMessage) -> Unit,
    private val onOpenLead: (Int) -> Unit,
    private val onConfirm: (AiCard.Action) -> Unit,
    private val onCancel: (AiCard.Action) -> Unit,
    private val onUndo: (AiCard.Action) -> Unit,
    private val onRate: (Int, Boolean, (() -> Unit)?) -> Unit,
    private val modifier: Modifier
) {

    /**
     * Holds no state of its own, so every recomposition renders the captured values again; showing
     * changed data takes a new instance.
     */
    @Composable
    operator fun invoke() {
        AiConversation(
            items = items,
            steps = steps,
            busyActions = busyActions,
            onRetry = onRetry,
            onOpenLead = onOpenLead,
            onConfirm = onConfirm,
            onCancel = onCancel,
            onUndo = onUndo,
            onRate = onRate,
            modifier = modifier
        )
    }
}
