package com.talvevia.app.ui

import kotlin.jvm.internal.Lambda

/**
 * Key selector that returns null for every item, whatever the item is.
 */
object PickSheetNullKey : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
