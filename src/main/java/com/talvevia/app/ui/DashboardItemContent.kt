/*
 * Renders the dashboard as one lazy list item, feeding the panel a summary built from the view
 * model's projects and today value.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.talvevia.app.AppViewModel
import com.talvevia.app.HomeTab
import com.talvevia.app.data.DashboardLogic

@Composable
internal fun LazyItemScope.DashboardItemContent(
    vm: AppViewModel,
) {
    // Plain val with no remember, so the summary is rebuilt each time this item recomposes.
    val summary = DashboardLogic.summary(vm.projects, vm.today)
    DashboardPanel(
        summary,
        vm.access.ownLeadsOnly,
        onOpenToday = { vm.setTab(HomeTab.Today) },
        onOpenLeads = { vm.setTab(HomeTab.Leads) },
        modifier = Modifier.appear(index = 0),
    )
}
