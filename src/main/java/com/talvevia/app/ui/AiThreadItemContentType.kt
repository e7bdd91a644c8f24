/*
 * Turns a per-thread content type function into a per-index one by looking up items[index].
 */
package com.talvevia.app.ui

import com.talvevia.app.data.AiThread

internal class AiThreadItemContentType(
    private val contentType: (AiThread) -> Any?,
    private val items: List<AiThread>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return this.contentType(items[index])
    }
}
