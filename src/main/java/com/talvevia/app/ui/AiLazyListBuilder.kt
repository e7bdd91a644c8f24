/*
 * Holds a conversation's messages, pulse steps, busy action set and callbacks as a function of
 * LazyListScope. Calling it with a scope passes every captured value, plus that scope, to
 * aiConversationItems.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.talvevia.app.data.AiCard
import com.talvevia.app.data.AiMessage

internal class AiLazyListBuilder(
    private val items: List<AiMessage>,
    private val onRetry: (AiMessage) -> Unit,
    private val steps: List<PulseStep>,
    private val busyActions: Set<Int>,
    private val onOpenLead: (Int) -> Unit,
    private val onConfirm: (AiCard.Action) -> Unit,
    private val onCancel: (AiCard.Action) -> Unit,
    private val onUndo: (AiCard.Action) -> Unit,
    private val onRate: (Int, Boolean, (() -> Unit)?) -> Unit,
) : (LazyListScope) -> Unit {

    /**
     * Nothing is computed here. Each call reuses the same captured values, so only a new builder
     * changes what is passed along.
     */
    override fun invoke(scope: LazyListScope) {
        aiConversationItems(
            items = items,
            onRetry = onRetry,
            steps = steps,
            busyActions = busyActions,
            onOpenLead = onOpenLead,
            onConfirm = onConfirm,
            onCancel = onCancel,
            onUndo = onUndo,
            onRate = onRate,
            scope = scope
        )
    }
}
