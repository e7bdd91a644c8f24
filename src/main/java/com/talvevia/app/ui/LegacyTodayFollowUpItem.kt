package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.Reminder

class LegacyTodayFollowUpItem(
    private val items: List<Reminder>,
    private val vm: AppViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Passes false as FollowUpRow's second argument; animateItem is reachable only inside the lazy
     * item scope.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {@Suppress("DEPRECATION")FollowUpRow(items[i], false, vm, with(scope) { Modifier.animateItem() })}
}
