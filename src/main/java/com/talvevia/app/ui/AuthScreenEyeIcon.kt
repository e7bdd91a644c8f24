/*
 * Reads the shared visibility flag to pick the eye icon. It never writes the flag, so the caller
 * has to toggle it.
 */
package com.talvevia.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Eye icon that shows whether the password is currently visible. */
@Composable
internal fun AuthScreenEyeIcon(showPassword: MutableState<Boolean>) {
    // While the password is shown, both the icon and its label offer to hide it.
    Icon(
        if (showPassword.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
        if (showPassword.value) "Hide password" else "Show password",
        tint = Palette.Faint,
    )
}
