/*
 * Renders the view model's selected calendar day as a row of a lazy list.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvevia.app.AppViewModel

// Title of the selected day.
@Composable
internal fun LazyItemScope.CalendarDayTitleItem(vm: AppViewModel) {
    DayTitle(vm.calendarDay)
}
