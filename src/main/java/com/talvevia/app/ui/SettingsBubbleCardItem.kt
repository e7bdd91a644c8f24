package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SettingsBubbleCardItem(
    bubbleCard: @Composable () -> Unit
) {
    // The item scope is ignored; only the bubble card is drawn.
    bubbleCard()
}
