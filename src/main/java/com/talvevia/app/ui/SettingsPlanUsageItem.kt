package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.talvevia.app.data.Me
import kotlin.Function3

internal class SettingsPlanUsageItem(
    private val me: Me
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // The card is drawn from the captured me alone; the item scope is unused.
        PlanUsageCard(me = me)
    }
}
