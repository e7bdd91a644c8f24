package com.talvevia.app.ui

import kotlin.jvm.internal.Lambda

class PickSheetContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Maps a list index to the content type of the item at that position.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
