/*
 * Draws the move-down arrow for the column at index, reading listState only to learn whether a row
 * lies below it.
 */
package com.talvevia.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.talvevia.app.data.CustomColumn

@Composable
internal fun MoveDownIcon(
    index: Int,
    listState: MutableState<List<CustomColumn>>,
) {
    Icon(
        Icons.Rounded.KeyboardArrowDown,
        contentDescription = "Move down",
        tint = if (index < listState.value.lastIndex) Palette.ink else Palette.line,
    )
}
