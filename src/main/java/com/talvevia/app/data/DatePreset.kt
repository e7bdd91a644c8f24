/*
 * Named date ranges for a filter, each carrying its display label.
 */
package com.talvevia.app.data

enum class DatePreset(val label: String) {
    Any("Any time"), Today("Today"), Yesterday("Yesterday"), Last7("Last 7 days"),
    Last30("Last 30 days"), ThisMonth("This month"), Custom("Custom range"),
}
