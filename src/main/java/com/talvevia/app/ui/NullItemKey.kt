/*
 * A function object that returns null for every item it receives.
 */
package com.talvevia.app.ui

private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
