/*
 * Draws a rounded share icon at a fixed 18 dp, two-thirds of the Material3 Icon default of 24 dp.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ShareFormLinkIcon {
    @Composable
    operator fun invoke() {
        // Share is not auto-mirrored, so it does not flip in right-to-left layouts, and screen
        // readers skip it.
        Icon(
            imageVector = Icons.Rounded.Share,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
}
