package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SettingsCallsCardItem(
    callsCard: @Composable () -> Unit
) {
    // The item scope is ignored; the card is the whole item.
    callsCard()
}
