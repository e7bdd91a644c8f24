/*
 * A single shared function object that ignores its argument and always returns null.
 */
package com.talvevia.app.ui

object NullSpan2 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
