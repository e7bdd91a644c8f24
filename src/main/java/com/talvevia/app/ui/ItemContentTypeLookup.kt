/*
 * Maps a list position to a content type by applying the given function to the item at that
 * position.
 */
package com.talvevia.app.ui

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
