/*
 * Maps a list index to its user's content type; an out-of-range index throws.
 */
package com.talvevia.app.ui

import com.talvevia.app.data.User

internal class MemberContentType(
    private val contentType: (User) -> Any?,
    private val items: List<User>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
