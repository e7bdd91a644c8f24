/*
 * Draws a back arrow that flips in right-to-left layouts. Unlike the other icons here, it keeps
 * the default Icon size and has its own "Back" description.
 */
package com.talvevia.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object LeadSourcesBackIcon {
    @Composable
    operator fun invoke() {
        Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back")
    }
}
