package com.talvevia.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.Lead
import com.talvevia.app.data.timeAgo

@Composable
fun LeadCard(
    lead: Lead,
    countryCode: String,
    showProject: Boolean,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    selecting: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    onCall: () -> Unit = {},
    onWhatsApp: () -> Unit = {},
    onClick: () -> Unit,
) {
    // Selection tints the background, lowers the lift and slightly shrinks the card.
    val bgColor by animateColorAsState(
        if (selected) Palette.picked else Palette.white,
        tween(220),
        label = "leadBg",
    )
    val elevation by animateDpAsState(
        if (selected) 1.dp else 8.dp,
        tween(220),
        label = "leadLift",
    )
    val scale by animateFloatAsState(
        if (selected) 0.985f else 1f,
        tween(220),
        label = "leadScale",
    )

    SoftCard(
        modifier = bounceCombinedClick(
            modifier.fillMaxWidth().graphicsLayer {
                // Scaling in graphicsLayer only changes drawing, so a selected card shrinks
                // without changing its measured size and neighbouring cards do not reflow.
                scaleX = scale
                scaleY = scale
            },
            onLongClick = onLongClick,
            onClick = onClick,
        ).testTag("lead_${lead.id}"),
        radius = 12.dp,
        color = bgColor,
        elevation = elevation,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While selecting, the selection circle takes the avatar's place.
            if (selecting) {
                SelectCircle(selected)
            } else {
                Avatar(lead.name, 44.dp)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text the width left after the chip, so long names and contacts
            // ellipsize instead of pushing the chip off the card.
            Column(Modifier.weight(1f)) {
                Text(
                    lead.name,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Phone is shown before email; "No contact info" appears only when both are null.
                Text(
                    lead.phone ?: lead.email ?: "No contact info",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Palette.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(8.dp))
            StatusChip(lead.statusLabel, lead.statusColor)
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // listOfNotNull drops a missing city or source, so no empty field leaves a stray "
                // · " separator.
                Text(
                    listOfNotNull(lead.city, lead.source, timeAgo(lead.createdAt))
                        .joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = Palette.faint,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The project line appears only when showProject is true and the lead has a
                // project name.
                if (showProject) lead.projectName?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.labelMedium,
                        color = Palette.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Quick actions are hidden while selecting.
            if (!selecting) {
                // Call and WhatsApp actions need a phone number, so email-only leads show none,
                // and the spacer appears only with them.
                lead.phone?.let {
                    QuickActions(
                        it,
                        lead.name,
                        countryCode,
                        onCall = onCall,
                        onWhatsApp = onWhatsApp,
                    )
                    Spacer(Modifier.width(10.dp))
                }
            }
            AssigneeDot(lead.assigneeName)
        }
    }
}
