package com.talvevia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// ---- helpers --------------------------------------------------------------

@Composable
private fun FbStep(n: Int, text: String) {
    // Top alignment keeps the number beside the first line when the step text wraps.
    Row(verticalAlignment = Alignment.Top) {
        // The fixed 22dp column keeps step texts left-aligned across rows, even when numbers grow
        // to two digits.
        Text("$n.", modifier = Modifier.width(22.dp), color = Palette.faint, style = MaterialTheme.typography.bodyMedium)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun FbBanner(text: String) {
    // Clip comes before background so the fill gets rounded corners, and padding comes after so it
    // sits inside the fill.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFFDF1F1)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description marks the icon as decorative, since the text beside it carries the
        // message.
        Icon(Icons.Rounded.WarningAmber, null, modifier = Modifier.size(18.dp), tint = Palette.red)
        Spacer(Modifier.width(8.dp))
        Text(text, color = Palette.red, style = MaterialTheme.typography.bodySmall)
    }
}
