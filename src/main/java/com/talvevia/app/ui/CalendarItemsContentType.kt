package com.talvevia.app.ui

import com.talvevia.app.data.CalendarEvent

// Content type of a row by its index in the event list.
internal class CalendarItemsContentType(
    private val contentType: (CalendarEvent) -> Any?,
    private val items: List<CalendarEvent>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, as in CalendarItemsKey.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
