/*
 * Content-type function that returns null for every thread.
 */
package com.talvevia.app.ui

import com.talvevia.app.data.AiThread

internal object AiThreadDefaultContentType : (AiThread) -> Nothing? {
    override fun invoke(item: AiThread): Nothing? {
        return null
    }
}
