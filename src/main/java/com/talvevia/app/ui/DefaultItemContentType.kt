/*
 * Content-type function that returns null for every item, whatever its type.
 */
package com.talvevia.app.ui

internal object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
