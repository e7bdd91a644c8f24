/*
 * A clickable icon flips a shared boolean on each press and shows the eye icon and description
 * that match its current value; as a callable composable, the class fits any slot expecting a
 * composable lambda.
 */
package com.talvevia.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class VisibilityToggleButton(
    private val showPasswordState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state during composition makes the flip trigger recomposition, so the icon
        // swaps.
        IconButton(onClick = { showPasswordState.value = !showPasswordState.value }) {
            Icon(
                imageVector = if (showPasswordState.value) {
                    Icons.Rounded.VisibilityOff
                } else {
                    Icons.Rounded.Visibility
                },
                contentDescription = if (showPasswordState.value) "Hide password" else "Show password",
                tint = Palette.faint,
            )
        }
    }
}
