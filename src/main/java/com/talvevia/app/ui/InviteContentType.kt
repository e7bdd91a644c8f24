package com.talvevia.app.ui

import com.talvevia.app.data.Invite

internal class InviteContentType(
    private val contentType: (Invite) -> Any?,
    private val items: List<Invite>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; items with equal types can reuse each other's compositions.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
