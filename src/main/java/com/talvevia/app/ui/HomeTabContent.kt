/*
 * Shows the screen for the selected home tab, passing the shared view model to it; each HomeTab
 * case maps to one tab composable.
 */
package com.talvevia.app.ui

import androidx.compose.runtime.Composable
import com.talvevia.app.AppViewModel
import com.talvevia.app.HomeTab

@Composable
internal fun HomeTabContent(tab: HomeTab, vm: AppViewModel) {
    when (tab) {
        HomeTab.Projects -> ProjectsTab(vm)
        HomeTab.Leads    -> AllLeadsTab(vm)
        HomeTab.Today    -> TodayTab(vm)
        HomeTab.Team     -> TeamTab(vm)
        HomeTab.Settings -> SettingsTab(vm)
    }
}
