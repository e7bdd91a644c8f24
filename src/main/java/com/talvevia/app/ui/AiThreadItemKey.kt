/*
 * Turns a per-thread key function into a per-index one through items[index].
 */
package com.talvevia.app.ui

import com.talvevia.app.data.AiThread

internal class AiThreadItemKey(
    private val key: (AiThread) -> Any,
    private val items: List<AiThread>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return this.key(items[index])
    }
}
