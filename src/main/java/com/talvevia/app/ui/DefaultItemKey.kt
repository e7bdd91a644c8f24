package com.talvevia.app.ui

internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list key this item by its position.
     */
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
