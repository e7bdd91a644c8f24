/*
 * Shows the "Later today" section heading in a lazy list, with the number of today entries after
 * it.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.TodayData

@Composable internal fun LazyItemScope.LaterTodayLabel(t: TodayData) {
    // An empty today list drops the count, and two entries give "Later today · 2".
    SectionLabel(
        if (t.today.isEmpty()) "Later today" else "Later today · ${t.today.size}",
        Modifier.padding(top = 6.dp)
    )
}
