package com.talvevia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.LeadSource
import com.talvevia.app.data.ProjectConnection
import com.talvevia.app.data.SourceKind

/**
 * "sheets" counts project connections and "facebook" uses the count passed in. Any other key
 * counts generic sources whose kind equals the key, so an unknown key gives 0.
 */
private fun leadSourcesContentCountOf(
    facebookCount: Int,
    connections: List<ProjectConnection>,
    generic: List<LeadSource>,
    key: String,
): Int = when (key) {
    "sheets" -> connections.size
    "facebook" -> facebookCount
    else -> generic.count { it.kind == key }
}

private fun leadSourcesContentKindClick(onOpenKind: (String) -> Unit, k: SourceKind) = onOpenKind(k.key)

/**
 * Card: coloured badge + name + blurb (or a green note) + right-hand state
 * (a green "On" chip or count when connected, or a faint ＋ when not).
 * The card is not clickable while [disabled] is set.
 */
@Composable
private fun SourceTile(
    kind: SourceKind,
    count: Int,
    disabled: Boolean,
    subline: String? = null,
    onClick: () -> Unit,
) {
    // Test tags are keyed by kind.key, so each tile and note can be found per kind.
    SoftCard(
        Modifier.fillMaxWidth().testTag("source_tile_${kind.key}"),
        onClick = onClick.takeUnless { disabled },
        padding = 14.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SourceBadge(kind, size = 42.dp)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text whatever width the badge and right-hand state leave, and the
            // ellipsis cuts long names instead of pushing the state off the card.
            Column(Modifier.weight(1f)) {
                Text(
                    kind.name,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                )
                // A non-null subline replaces the blurb rather than adding a third line, so the
                // text column stays at most three lines tall.
                if (subline != null)
                    Text(
                        subline, color = Palette.green,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        modifier = Modifier.testTag("source_note_${kind.key}"),
                    )
                else
                    Text(
                        kind.blurb, color = Palette.muted,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    )
            }
            Spacer(Modifier.width(8.dp))
            // Zero, and any negative count, falls through to the faint ＋ icon, the same as "not
            // connected".
            if (count > 0) {
                Row(
                    Modifier
                        .clip(CircleShape)
                        .background(Color(0xFFE3F6EA))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The check icon has no content description because the text beside it already
                    // states the state.
                    Icon(
                        Icons.Rounded.Check, null,
                        Modifier.size(14.dp), tint = Palette.green,
                    )
                    Spacer(Modifier.width(4.dp))
                    // A count of exactly 1 reads "On"; larger counts show the number, so 3
                    // connected sources show "3".
                    Text(
                        if (count > 1) "$count" else "On",
                        color = Palette.green,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            } else {
                Icon(
                    Icons.Rounded.Add, contentDescription = "Connect",
                    modifier = Modifier.size(22.dp), tint = Palette.faint,
                )
            }
        }
    }
}
