/*
 * Draws an auto-mirrored send icon at 18 dp and can be called as SendTestLeadIcon() through the
 * invoke operator.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object SendTestLeadIcon {
    @Composable
    operator fun invoke() {
        // The arrow flips for right-to-left locales, and the null description leaves the label to
        // the enclosing control.
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.Send,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
}
