package com.talvevia.app.ui

import kotlin.jvm.internal.Lambda

class PickSheetKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Maps a list index to the key of the item there. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
