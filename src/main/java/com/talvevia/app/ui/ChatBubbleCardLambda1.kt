package com.talvevia.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.talvevia.app.data.ChatBubbleSettings

/**
 * Holds the arguments of one chat bubble card call, so the card can be run again with a fresh
 * Composer. The stored flag values pass through unchanged.
 */
class ChatBubbleCardLambda1(
    private val settings: ChatBubbleSettings,
    private val list: List<ChatBubbleEndAction>,
    private val index: Int,
    private val onChange: (ChatBubbleSettings) -> Unit,
    private val onAction: (ChatBubbleEndAction) -> Unit,
    private val onEdit: (ChatBubbleEndAction) -> Unit,
    private val onDismiss: () -> Unit,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed1: Int,
    ) {
        // changed and defaults are fixed when this object is built. changed1 comes from whoever
        // calls invoke.
        chatBubbleCardRecompose(
            settings,
            list,
            index,
            onChange,
            onAction,
            onEdit,
            onDismiss,
            modifier,
            onClick,
            changed,
            defaults,
            composer,
            changed1,
        )
    }
}
