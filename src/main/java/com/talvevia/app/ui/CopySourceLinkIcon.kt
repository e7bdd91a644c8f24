package com.talvevia.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object CopySourceLinkIcon {
    @Composable
    operator fun invoke() {
        // This is identical to CopySourceValueIcon, and edits to either ContentCopy icon do not
        // carry over to the other.
        Icon(
            imageVector = Icons.Rounded.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
}
