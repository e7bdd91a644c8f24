package com.talvevia.app.ui

/** Content-type provider that gives every item the same (null) content type. */
private object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items in one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
