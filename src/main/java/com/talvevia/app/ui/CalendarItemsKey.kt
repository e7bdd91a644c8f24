package com.talvevia.app.ui

import com.talvevia.app.data.CalendarEvent

// Key of a row by its index in the event list.
internal class CalendarItemsKey(
    private val key: (CalendarEvent) -> String,
    private val items: List<CalendarEvent>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; lazy lists need unique keys.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
