package com.talvevia.app.ui

import com.talvevia.app.data.CalendarEvent

// Ключ строки по её индексу в списке событий.
internal class CalendarItemsKey(
    private val key: (CalendarEvent) -> String,
    private val items: List<CalendarEvent>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; lazy lists need unique keys.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
