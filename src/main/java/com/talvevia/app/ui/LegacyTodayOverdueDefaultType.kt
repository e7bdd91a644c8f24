package com.talvevia.app.ui

/** Default content type for lazy items: none. */
object LegacyTodayOverdueDefaultType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
