package com.talvevia.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.Note
import com.talvevia.app.data.SalesLogic
import com.talvevia.app.data.timeAgo

// Draws one note as a soft card with author, time, body and an optional call badge.
@Composable
fun NoteCard(
    n: Note,
    onClick: (() -> Unit)? = null,
    preview: Boolean = false,
    onStar: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    SoftCard(
        onClick = onClick,
        radius = 14.dp,
        color = if (n.important) Color(0xFFFFFBEB) else Palette.White,
        modifier = modifier.fillMaxWidth().testTag("note_${n.id}"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(n.author ?: "?", size = 28.dp)
            Spacer(Modifier.width(10.dp))
            // The weighted name takes the leftover width, keeping the time and star at the end;
            // long names are cut to one line.
            Text(
                n.author ?: "Someone", modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(timeAgo(n.createdAt), color = Palette.Faint, style = MaterialTheme.typography.bodySmall)
            // A star button appears only when onStar is given; otherwise important notes get a
            // fixed star and other notes get none.
            if (onStar != null) {
                IconButton(
                    onClick = onStar,
                    modifier = Modifier.size(36.dp).testTag("note_star_${n.id}"),
                ) {
                    Icon(
                        Icons.Rounded.Star,
                        if (n.important) "Unstar update" else "Star update",
                        Modifier.size(18.dp),
                        tint = if (n.important) Color(0xFFE0A000) else Palette.Faint,
                    )
                }
            } else if (n.important) {
                Spacer(Modifier.width(6.dp))
                Icon(Icons.Rounded.Star, contentDescription = "Important", Modifier.size(18.dp), tint = Color(0xFFE0A000))
            }
        }
        Spacer(Modifier.height(8.dp))
        // Only call notes are checked for an outcome; any other note, or a call whose outcome
        // comes back null, falls through to the raw body below.
        val outcome = if (n.isCall) SalesLogic.outcomeOf(n.body) else null
        // Previews stop at three lines; the full view is effectively unlimited.
        val lines = if (preview) 3 else Int.MAX_VALUE
        if (outcome != null) {
            OutcomeBadge(outcome, modifier = Modifier.testTag("call_badge_${n.id}"))
            // With a badge shown, the text is the second part of parseCallNote rather than n.body;
            // a blank remainder draws neither text nor spacer.
            val body = SalesLogic.parseCallNote(n.body).second
            if (body.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    body, style = MaterialTheme.typography.bodyLarge,
                    maxLines = lines, overflow = TextOverflow.Ellipsis,
                )
            }
        } else {
            Text(n.body, style = MaterialTheme.typography.bodyLarge, maxLines = lines, overflow = TextOverflow.Ellipsis)
        }
    }
}
