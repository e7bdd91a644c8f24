package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvevia.app.AppViewModel

// Заголовок выбранного дня.
internal class CalendarDayTitleItem(
    private val vm: AppViewModel,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Reads vm.calendarDay when composed instead of keeping it at construction.
        DayTitle(vm.calendarDay)
    }
}
