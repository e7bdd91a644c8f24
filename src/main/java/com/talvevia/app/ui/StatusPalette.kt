package com.talvevia.app.ui

import androidx.compose.ui.graphics.Color

// Maps a named palette key to a pastel background color and a solid color.
// Unknown names fall back to a neutral gray.
object StatusPalette {
    // (background color, solid color)
    fun colors(name: String): Pair<Color, Color> = when (name) {
        "blue" -> Color(0xFFE8F0FE) to Color(0xFF2B5FD9)
        "green" -> Color(0xFFE3F6EA) to Color(0xFF1B7F45)
        "yellow" -> Color(0xFFFEF5CC) to Color(0xFF8A6D00)
        "red" -> Color(0xFFFDE6E6) to Color(0xFFB42318)
        "purple" -> Color(0xFFEDE7FD) to Color(0xFF6B3FD4)
        "orange" -> Color(0xFFFFF1DB) to Color(0xFFB36B00)
        "indigo" -> Color(0xFFE4E8FD) to Color(0xFF3949AB)
        "pink" -> Color(0xFFFDE8F1) to Color(0xFFC2245F)
        "teal" -> Color(0xFFDDF4F1) to Color(0xFF0F766E)
        else -> Color(0xFFF0F0F2) to Color(0xFF6E6E78)
    }

    /**
     * Returns only the solid half of the pair, so an unrecognized name yields the neutral gray
     * rather than failing; names match exactly and case-sensitively, so "Blue" falls back too.
     */
    fun solid(name: String): Color = colors(name).second
}
