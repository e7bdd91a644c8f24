/*
 * Draws today's visits card inside a lazy list from the day's visit data. Opening the calendar
 * pushes the Calendar screen, and the visit actions are passed in unchanged.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.talvevia.app.AppViewModel
import com.talvevia.app.Screen
import com.talvevia.app.data.TodayData

/** TodayTab visits card. */
@Composable
internal fun LazyItemScope.TodayVisitsCardSlot(
    todayData: TodayData,
    vm: AppViewModel,
    visitActions: VisitActions,
) {
    // Remembered per view model, so recomposition keeps the same callback instance.
    val onOpenCalendar = remember(vm) { { vm.push(Screen.Calendar) } }
    // Recording is offered only when the access rules allow editing leads.
    TodayVisitsCard(visits = todayData.visits, canRecord = vm.access.canEditLeads, actions = visitActions, onOpenCalendar = onOpenCalendar)
}
