package com.talvevia.app.ui

import com.talvevia.app.data.PlanItem

internal class TodayPlanItemType(
    private val items: List<PlanItem>,
) : (Int) -> Any? {

    // All rows share one content type.
    override fun invoke(index: Int): Any? {
        // The lookup is kept, so an out-of-range index throws here too.
        items[index]
        return null
    }
}
