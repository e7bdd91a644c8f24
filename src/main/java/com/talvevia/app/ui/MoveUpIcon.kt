/*
 * Draws the move-up arrow for a column row; only the tint depends on position, and index 0 gets
 * the line colour.
 */
package com.talvevia.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun MoveUpIcon(index: Int) {
    Icon(
        Icons.Rounded.KeyboardArrowUp,
        contentDescription = "Move up",
        tint = if (index > 0) Palette.ink else Palette.line,
    )
}
