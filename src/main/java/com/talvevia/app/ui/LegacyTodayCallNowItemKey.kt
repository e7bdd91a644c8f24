package com.talvevia.app.ui

/** Looks up the lazy item key for an index. */
class LegacyTodayCallNowItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * index must lie within items; key results must be unique per list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
