package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.Reminder

/**
 * Passes true as FollowUpRow's second argument; animateItem is reachable only inside the lazy
 * item scope.
 */
@Composable
internal fun LazyItemScope.LegacyTodayFlaggedFollowUpItem(r: Reminder, vm: AppViewModel) {
    FollowUpRow(r, true, vm, Modifier.animateItem())
}
