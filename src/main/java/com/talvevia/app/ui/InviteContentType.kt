/*
 * Maps a list index to its invite's content type; an out-of-range index throws.
 */
package com.talvevia.app.ui

import com.talvevia.app.data.Invite

internal class InviteContentType(
    private val contentType: (Invite) -> Any?,
    private val items: List<Invite>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
