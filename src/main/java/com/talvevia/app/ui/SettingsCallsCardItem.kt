package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import kotlin.Function3

internal class SettingsCallsCardItem(
    private val callsCard: @Composable () -> Unit
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // The item scope and changed flags are ignored; the captured card is the whole item.
        callsCard()
    }
}
