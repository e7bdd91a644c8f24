/*
 * Maps a list index to its invite's item key; an out-of-range index throws.
 */
package com.talvevia.app.ui

import com.talvevia.app.data.Invite

internal class InviteItemKey(
    private val key: (Invite) -> Any,
    private val items: List<Invite>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
