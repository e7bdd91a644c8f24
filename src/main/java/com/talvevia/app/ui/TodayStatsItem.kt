/*
 * Shows the today statistics for the given data as one lazy list item.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvevia.app.data.TodayData

@Composable internal fun LazyItemScope.TodayStatsItem(t: TodayData) {
    TodayStats(t)
}
