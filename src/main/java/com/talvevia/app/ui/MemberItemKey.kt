/*
 * Maps a list index to its user's item key; an out-of-range index throws.
 */
package com.talvevia.app.ui

import com.talvevia.app.data.User

internal class MemberItemKey(
    private val key: (User) -> Any,
    private val items: List<User>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
