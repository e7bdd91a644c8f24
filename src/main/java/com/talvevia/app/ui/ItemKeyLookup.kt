package com.talvevia.app.ui

import com.talvevia.app.data.Project

private class ItemKeyLookup(
    private val key: (Project) -> Any,
    private val items: List<Project>,
) : (Int) -> Any? {
    /**
     * Returns the key of the project at this index, which must be in range.
     */
    override fun invoke(p1: Int): Any? = key.invoke(items[p1])
}
