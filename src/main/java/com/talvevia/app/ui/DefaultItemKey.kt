/*
 * Key function that returns null for every item, whatever its value.
 */
package com.talvevia.app.ui

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
