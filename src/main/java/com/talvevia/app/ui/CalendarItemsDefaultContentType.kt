/*
 * Content-type function that returns null for any item, so no item gets a content type.
 */
package com.talvevia.app.ui

internal object CalendarItemsDefaultContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
