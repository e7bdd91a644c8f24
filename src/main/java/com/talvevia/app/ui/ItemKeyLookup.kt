/*
 * Maps a list position to a key by applying the given function to the item at that position.
 */
package com.talvevia.app.ui

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
