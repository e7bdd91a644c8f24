/*
 * Binds the month card to the view model: tapping a day only sets the selected day, paging goes
 * through moveCalendar, and Today sets the current month and day before calling loadCalendar.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.CalendarEvent
import java.time.LocalDate
import java.time.YearMonth

// Month card: picking a day, paging through months and going back to today.
@Composable
internal fun LazyItemScope.CalendarMonthItem(
    vm: AppViewModel,
    byDay: Map<LocalDate, List<CalendarEvent>>,
) {
    val calendarMonth = vm.calendarMonth
    val calendarDay = vm.calendarDay
    // Picking a day never calls loadCalendar here; only the Today action reloads.
    MonthCard(
        month = calendarMonth,
        selected = calendarDay,
        byDay = byDay,
        onSelectDay = { vm.calendarDay = it },
        onMonth = { vm.moveCalendar(it) },
        onToday = {
            vm.calendarMonth = YearMonth.now()
            vm.calendarDay = LocalDate.now()
            vm.loadCalendar()
        },
    )
}
