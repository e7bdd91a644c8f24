package com.talvevia.app.ui

import com.talvevia.app.data.PlanItem
import kotlin.jvm.internal.Lambda

internal class TodayPlanItemKey(
    private val key: (Int, PlanItem) -> Any,
    private val items: List<PlanItem>,
) : Lambda<Any>(1), Function1<Int, Any> {

    /**
     * The row key comes from the caller's function. The index must be within items.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
