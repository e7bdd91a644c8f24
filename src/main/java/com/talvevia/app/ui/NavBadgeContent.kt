package com.talvevia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Badge label: counts above 9 are shown as "9+".
@Composable
private fun RowScope.NavBadgeContent(badge: Int) {
    // Keeps the label to at most two characters, e.g. 12 shows as "9+".
    Text(
        if (badge > 9) "9+" else badge.toString(),
    )
}
