/*
 * Draws an auto-mirrored open-in-new icon at 18 dp, so its arrow points the other way in
 * right-to-left layouts.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object OpenFormLinkIcon {
    @Composable
    operator fun invoke() {
        // With no description, screen readers skip it, so the clickable parent must name the
        // action.
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
}
