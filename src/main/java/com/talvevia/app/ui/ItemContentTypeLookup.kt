package com.talvevia.app.ui

import com.talvevia.app.data.Project

private class ItemContentTypeLookup(
    private val contentType: (Project) -> Any?,
    private val items: List<Project>,
) : (Int) -> Any? {
    /**
     * Returns the content type of the project at this index, which must be in range.
     */
    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}
