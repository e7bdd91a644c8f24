/*
 * Draws a rounded copy icon at a fixed 18 dp, smaller than the Material3 Icon default of 24 dp.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object CopySourceValueIcon {
    @Composable
    operator fun invoke() {
        // It is decorative only, so the accessible label has to come from the clickable parent.
        Icon(
            imageVector = Icons.Rounded.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
}
