/*
 * Holds the app's fixed colour set as ARGB constants, plus lower-case and alternative names that
 * point to the same values. Screens can use either spelling and get identical colours.
 */
package com.talvevia.app.ui

import androidx.compose.ui.graphics.Color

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

    // Lower-case names the screens use for the colours above, and the few tones they add.
    // JvmName keeps each getter apart from its upper-case twin's on the JVM.
    @get:JvmName("black_") val black = Black; @get:JvmName("ink_") val ink = Ink; @get:JvmName("muted_") val muted = Muted
    @get:JvmName("faint_") val faint = Faint; @get:JvmName("surface_") val surface = Surface; @get:JvmName("line_") val line = Line
    @get:JvmName("white_") val white = White; @get:JvmName("green_") val green = Green; @get:JvmName("red_") val red = Red
    @get:JvmName("repeat_") val repeat = Repeat; @get:JvmName("repeatSoft_") val repeatSoft = RepeatSoft; @get:JvmName("picked_") val picked = Picked
    @get:JvmName("pickedInk_") val pickedInk = PickedInk
    /**
     * These aliases have no upper-case twin, so their getters need no JvmName. Several names
     * resolve to one colour, so changing Line also changes divider and double.
     */
    val divider = Line; val double = Line; val text = Ink; val grey900 = Ink; val card = White
    val fill = Surface; val chip = Surface; val selectedFill = Picked; val brandDeep = Black
    val accent = PickedInk; val accentDeep = PickedInk; val cat = Muted; val Hint = Faint; val RedX = Red
    /**
     * grey800 reads Ink2, so Ink2 must stay declared before it, because object properties
     * initialize in the order written.
     */
    val Ink2 = Color(0xFF3A3A42); val grey800 = Ink2; val Ink3 = Muted
    /**
     * blackAlpha is black with alpha byte 0x0F, about 6 percent opacity.
     */
    val blackAlpha = Color(0x0F000000); val redSoft = Color(0xFFFDE6E6)
    val Amber = Color(0xFFB36B00); val AmberSoft = Color(0xFFFFF1DB); val Purple = Color(0xFF6B3FD4)
}
