package com.talvevia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevia.app.data.SourceKind

/**
 * When no title is passed, the row shows the enum constant's name.
 */
@Composable
private fun ConnectedRow(
    kind: SourceKind,
    subtitle: String,
    error: String?,
    action: String,
    onAction: () -> Unit,
    tag: String,
    title: String = kind.name,
) {
    // Padding comes after the click modifier, so taps on the 10dp inset still reach onAction. The
    // row is clipped to 16dp corners before the click is attached.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .bounceClick(onClick = onAction)
                .padding(10.dp)
                .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SourceBadge(kind, 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // An error, when present, replaces the subtitle and is shown in red
            Text(
                error ?: subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = if (error != null) Palette.red else Palette.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The action label has no click handler of its own. Tapping it runs onAction through the
        // row.
        Text(
            action,
            modifier =
                Modifier
                    .clip(CircleShape)
                    .background(Palette.surface)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelMedium,
            color = Palette.ink,
        )
    }
}

@Composable
fun SourceBadge(
    k: SourceKind,
    size: Dp,
) {
    // The corner radius scales with the badge, so every size keeps the same shape. For example,
    // 36dp gives a 10.8dp radius.
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.3f))
            .background(Color(k.color)),
        contentAlignment = Alignment.Center,
    ) {
        // Badges longer than two characters drop from 15sp to 11sp so they stay on one line inside
        // the square.
        Text(
            k.badge,
            color = Color.White,
            fontWeight = FontWeight.ExtraBold,
            fontSize = if (k.badge.length > 2) 11.sp else 15.sp,
            maxLines = 1,
        )
    }
}
