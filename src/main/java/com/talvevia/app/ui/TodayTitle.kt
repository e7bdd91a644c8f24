/*
 * Renders the "Today" screen title with the given date as a list item.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable internal fun LazyItemScope.TodayTitle(date: String) {
    ScreenTitle("Today", date)
}
