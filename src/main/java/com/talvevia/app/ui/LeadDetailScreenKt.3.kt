package com.talvevia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.Lead
import com.talvevia.app.data.PhoneUtils
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.collections.listOfNotNull

/**
 * Shown when a lead's details aren't saved on this phone and it's offline.
 * When [lead] is known, its name, number, city and source are still shown,
 * and only the notes, calls and follow-ups are said to be missing.
 * [onRetry] tries again. testTags: lead_offline, lead_offline_retry.
 */
@Composable
fun OfflineLeadState(lead: Lead?, countryCode: String, onRetry: () -> Unit) {
    // Scrolls so the card, message and retry button stay reachable on short screens. Padding comes
    // after the scroll, so it scrolls with the content.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .testTag("lead_offline"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (lead != null) {
            SoftCard(Modifier.fillMaxWidth()) {
                Text(lead.name, maxLines = 2, style = MaterialTheme.typography.titleLarge)
                // Phone, city and source, skipping the missing ones so no stray
                // " · " separator shows.
                val meta = listOfNotNull(
                    lead.phone?.let { PhoneUtils.display(it) },
                    lead.city,
                    lead.source?.let { "from $it" },
                ).joinToString(" · ")
                // With no phone, city or source the joined text is empty, so the empty line is
                // skipped.
                if (meta.isNotBlank()) {
                    Text(meta, color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
                }
                // Quick actions for the number, usable while offline.
                lead.phone?.let {
                    Spacer(Modifier.height(12.dp))
                    QuickActions(it, lead.name, countryCode, buttonSize = 44.dp)
                }
            }
        }
        // With spacedBy(14.dp) this puts 14 + 8 + 14 = 36dp between the card and the icon. Without
        // a lead it is the first child, so only 8dp sits above the icon.
        Spacer(Modifier.height(8.dp))
        Box(
            Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(Palette.repeatSoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.CloudOff, null, Modifier.size(26.dp), tint = Palette.repeat)
        }
        Text("You're offline", style = MaterialTheme.typography.titleMedium)
        Text(
            // With a lead, its header is shown above and only its notes, calls
            // and follow-ups are missing; without one, nothing of it is saved.
            if (lead != null) {
                "Notes, calls and follow-ups for this lead aren't saved on this " +
                    "phone yet. They load when you're back online, and stay saved " +
                    "after that."
            } else {
                "This lead isn't saved on this phone yet. It loads when you're back " +
                    "online, and stays saved after that."
            },
            color = Palette.muted, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        SoftButton("Try again", onClick = onRetry, Modifier.testTag("lead_offline_retry"))
    }
}

/**
 * Seconds and nanoseconds are dropped so the reminder falls on a whole minute; from 14:37:52, 3
 * hours gives 17:37:00. Uses the phone's clock and default zone.
 */
private fun reminderInHours(hours: Long): LocalDateTime =
    LocalDateTime.now().plusHours(hours).withSecond(0).withNano(0)

/**
 * Tomorrow at the given hour, on the hour; 9 gives 09:00. The hour must be 0–23, or atTime throws.
 */
private fun reminderTomorrow(hour: Int): LocalDateTime =
    LocalDate.now().plusDays(1).atTime(hour, 0)
