package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import kotlin.Function3

internal class SettingsRemindersCardItem(
    private val remindersCard: @Composable () -> Unit
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // The item scope and changed flags go unused; the captured reminders card is the item.
        remindersCard()
    }
}
