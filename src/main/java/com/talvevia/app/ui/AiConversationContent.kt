package com.talvevia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talvevia.app.data.AiMessage

private class AiConversationContent(
    private val items: List<AiMessage>,
    private val steps: List<PulseStep>,
    private val busyActions: Set<String>,
    private val onRetry: (AiMessage) -> Unit,
    private val onOpenLead: (Int) -> Unit,
    private val onConfirm: (String) -> Unit,
    private val onCancel: (String) -> Unit,
    private val onUndo: (String) -> Unit,
    private val onRate: (String, Boolean, (() -> Unit)?) -> Unit,
    private val modifier: Modifier
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Wraps AiConversation as a composable lambda. All arguments are fixed when the instance
        // is made, so later changes to items, steps or busy actions need a new instance.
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
