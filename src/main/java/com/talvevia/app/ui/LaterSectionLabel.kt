package com.talvevia.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvevia.app.data.PlanItem

/** "Later today" section header of the plan. */
@Composable
internal fun LazyItemScope.LaterSectionLabel(later: List<PlanItem>) {
    // The count is the size of the later list. For example, three items shows "Later today · 3",
    // and an empty list shows 0.
    SectionLabel(title = "Later today \u00B7 ${later.size}", modifier = Modifier.padding(top = 6.dp))
}
