/*
 * Draws the team banner for late reps inside a lazy list, passing the late count through
 * unchanged.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.talvevia.app.AppViewModel
import com.talvevia.app.HomeTab

/** Team "late reps" banner. */
@Composable
internal fun LazyItemScope.TeamLateBannerSlot(
    late: Int,
    vm: AppViewModel,
) {
    // Remembered per view model, so the banner keeps one callback that switches to the Leads tab.
    val onOpen = remember(vm) { { vm.setTab(HomeTab.Leads) } }
    TeamLateBanner(lateReps = late, onOpen = onOpen)
}
