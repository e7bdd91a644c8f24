package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SettingsRemindersCardItem(
    remindersCard: @Composable () -> Unit
) {
    // The item scope goes unused; the reminders card is the item.
    remindersCard()
}
