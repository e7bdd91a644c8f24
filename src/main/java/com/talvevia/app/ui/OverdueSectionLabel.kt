/*
 * Renders the overdue section header in a lazy list, showing how many reminders are overdue.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.TodayData

/** "Overdue" section header. */
@Composable
fun LazyItemScope.OverdueSectionLabel(t: TodayData) {
    // With three overdue items the label reads "Overdue · 3", with extra space above it.
    SectionLabel("Overdue · ${t.overdue.size}", Modifier.padding(top = 6.dp))
}
