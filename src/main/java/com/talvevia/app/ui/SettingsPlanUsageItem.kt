package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvevia.app.data.Me

@Composable
internal fun LazyItemScope.SettingsPlanUsageItem(
    me: Me
) {
    // The card is drawn from me alone; the item scope is unused.
    PlanUsageCard(me = me)
}
