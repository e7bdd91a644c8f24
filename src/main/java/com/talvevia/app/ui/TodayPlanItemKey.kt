/*
 * Maps each index to key(index, items[index]); an index outside items throws.
 */
package com.talvevia.app.ui

import com.talvevia.app.data.PlanItem

internal class TodayPlanItemKey(
    private val key: (Int, PlanItem) -> Any,
    private val items: List<PlanItem>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
