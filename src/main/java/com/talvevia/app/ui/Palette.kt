package com.talvevia.app.ui

import androidx.compose.ui.graphics.Color

/**
 * All values are fully opaque ARGB; the leading FF is the alpha byte.
 */
object Palette {
    val Black = Color(0xFF0B0B0C)
    val Ink = Color(0xFF111114)
    val Muted = Color(0xFF6E6E78)
    val Faint = Color(0xFF9C9CA6)
    val Surface = Color(0xFFF5F5F7)
    val Line = Color(0xFFEDEDF0)
    val White = Color.White
    val Green = Color(0xFF1F9D55)
    val Red = Color(0xFFD64545)
    val Repeat = Color(0xFFB45F06)
    val RepeatSoft = Color(0xFFFDF1E5)
    val Picked = Color(0xFFEAF0FF)
    val PickedInk = Color(0xFF2B5FD9)
}
