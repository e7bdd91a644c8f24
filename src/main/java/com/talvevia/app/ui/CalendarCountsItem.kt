/*
 * Shows one line of calendar totals as a muted small-text row in a lazy list, reading the four
 * counters of CalendarData in a fixed order: planned, done, didn't come, follow-ups.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.CalendarData

// Counters: "N planned · M done · K didn't come · J follow-ups".
@Composable
internal fun LazyItemScope.CalendarCountsItem(c: CalendarData) {
    // Each count prints as a plain integer, zero included, and the test tag lets UI tests find the
    // row.
    Text(
        "${c.planned} planned · ${c.done} done · ${c.noShow} didn't come · ${c.followUps} follow-ups",
        modifier = Modifier.padding(horizontal = 6.dp).testTag("cal_counts"),
        color = Palette.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}
