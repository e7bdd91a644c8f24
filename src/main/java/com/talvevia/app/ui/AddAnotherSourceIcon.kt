/*
 * Draws a rounded plus icon at 18 dp; the invoke operator lets callers write
 * AddAnotherSourceIcon() like a plain composable.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object AddAnotherSourceIcon {
    @Composable
    operator fun invoke() {
        // With a null description, screen readers skip it, so the enclosing control must supply
        // the label.
        Icon(
            imageVector = Icons.Rounded.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
}
