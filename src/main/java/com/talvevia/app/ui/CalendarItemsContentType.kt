package com.talvevia.app.ui

import com.talvevia.app.data.CalendarEvent

// Тип контента строки по её индексу в списке событий.
internal class CalendarItemsContentType(
    private val contentType: (CalendarEvent) -> Any?,
    private val items: List<CalendarEvent>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, as in CalendarItemsKey.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
