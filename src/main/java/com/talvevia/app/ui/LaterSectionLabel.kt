package com.talvevia.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvevia.app.data.PlanItem

internal class LaterSectionLabel(
    private val later: List<PlanItem>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        flags: Int,
    ) {
        // The body is skipped only when the flag bits under 0x11 equal 0x10 and the composer
        // allows skipping.
        if (((flags and 0x11) != 0x10 || !composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -608533508,
                    flags,
                    -1,
                    "com.talvevia.app.ui.TodayTab.<anonymous>.<anonymous>.<anonymous> (TodayPlanUi.kt:109)"
                )
            }
            // The count comes from the list captured at construction. For example, three items
            // shows "Later today · 3", and an empty list shows 0.
            SectionLabel(title = "Later today \u00B7 ${later.size}", modifier = Modifier.padding(top = 6.dp), composer = composer, changed = 48, default = 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
