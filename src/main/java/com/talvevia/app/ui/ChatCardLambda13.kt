package com.talvevia.app.ui

import androidx.compose.runtime.MutableState
import com.talvevia.app.data.SalesLogic
import java.time.LocalDateTime

/**
 * A no-argument handler that hands its captured time, text, callbacks and five dialog states to
 * chatCardAction. The states are read only when invoke runs, so their current values are used.
 */
class ChatCardLambda13(
    private val time: LocalDateTime,
    private val callback: () -> Unit,
    private val onSave: (
        Long?,
        LocalDateTime,
        String,
        SalesLogic.FollowUp,
        java.time.Duration?,
    ) -> Unit,
    private val text: String,
    private val dateState: MutableState<Long?>,
    private val timeState: MutableState<LocalDateTime?>,
    private val noteState: MutableState<String>,
    private val followState: MutableState<SalesLogic.FollowUp>,
    private val extraState: MutableState<java.time.Duration?>,
) : () -> Unit {
    override fun invoke() {
        chatCardAction(
            time = time,
            callback = callback,
            onSave = onSave,
            text = text,
            dateState = dateState,
            timeState = timeState,
            noteState = noteState,
            followState = followState,
            extraState = extraState,
        )
    }
}
