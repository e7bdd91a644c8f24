/*
 * Compose pieces for a lead detail screen: a view-only notice, section headers, an add chip, a
 * collapsible activity timeline, an offline placeholder, and helpers that work out reminder times.
 * None of these composables keeps its own UI state; callers pass values such as the timeline's
 * expanded flag and get events back through callbacks like onToggle, onClick and onRetry. The
 * timeline leaves the split between visible and hidden notes to LeadDetailLogic and only draws the
 * result. The reminder helpers read the system clock on each call, so calling them twice can give
 * different times.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import com.talvevia.app.data.LeadDetailLogic
import com.talvevia.app.data.Note
import com.talvevia.app.data.timeAgo
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.ui.text.style.TextAlign
import com.talvevia.app.data.Lead
import com.talvevia.app.data.PhoneUtils
import java.time.LocalDate
import java.time.LocalDateTime

/* Read and write the boolean flag held in the pipeline card's state. */
private fun readPipelineFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Setting value on a MutableState makes Compose recompose any composable that read it, so this one
 * assignment is enough to redraw whatever depends on the flag.
 */
internal fun writePipelineFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Note telling the user that this lead can only be viewed. */
@Composable
fun ViewOnlyNote(modifier: Modifier = Modifier) {
    // The modifier order matters: clip comes before background so the surface colour fills the
    // rounded shape, and padding comes after background so the coloured area includes the padding.
    Row(
        modifier
            .fillMaxWidth()
            .clip(buttonShape)
            .background(Palette.surface)
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag("view_only"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null because the text beside the icon already carries the
        // meaning.
        Icon(
            Icons.Rounded.Visibility, null,
            modifier = Modifier.size(18.dp),
            tint = Palette.muted,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            "View only. You can call or message this lead, but not change it.",
            color = Palette.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Uppercased section title with an optional subtitle and trailing content. */
@Composable
fun SectionHeader(
    title: String,
    subtitle: String? = null,
    color: Color = Palette.muted,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title always uses the faint colour; the color parameter only affects the subtitle.
        Text(
            title.uppercase(),
            color = Palette.faint,
            style = MaterialTheme.typography.labelMedium,
        )
        if (subtitle != null) {
            Spacer(Modifier.width(8.dp))
            Text(
                subtitle,
                color = color,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // This weighted spacer takes up the leftover width, which pushes any trailing content to
        // the far end of the row.
        Spacer(Modifier.weight(1f))
        // A null trailing slot draws nothing and leaves the spacer at the end of the row.
        trailing?.invoke()
    }
}

/** Round black chip with a plus icon and a label. */
@Composable
fun AddChip(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clipping to CircleShape before the background makes the black fill a pill shape; the start
    // padding is smaller than the end padding so the icon sits closer to the left edge.
    Row(
        modifier
            .clip(CircleShape)
            .background(Palette.black)
            .bounceClick(onClick = onClick)
            .padding(start = 10.dp, end = 14.dp, top = 7.dp, bottom = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Add, null, modifier = Modifier.size(16.dp), tint = Palette.white)
        Spacer(Modifier.width(4.dp))
        Text(label, color = Palette.white, style = MaterialTheme.typography.labelMedium)
    }
}

// Activity timeline of the lead detail screen: lists recent notes with a show-more and show-less toggle.
@Composable
fun ActivityTimeline(items: List<Note>, expanded: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    // An empty list returns early and draws nothing, not even the "Activity" header.
    if (items.isEmpty()) return
    // Both calls pass the same collapsed limit, so the notes in shown and the count in hidden
    // describe the same split; the toggle's "Show N more" label uses hidden.
    val shown = LeadDetailLogic.visible(items, expanded, LeadDetailLogic.COLLAPSED_ACTIVITY)
    val hidden = LeadDetailLogic.hidden(items, expanded, LeadDetailLogic.COLLAPSED_ACTIVITY)
    Column(modifier.fillMaxWidth().testTag("activity_section"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionHeader("Activity")
        // animateContentSize animates the card's height when notes are added or removed on a
        // toggle.
        SoftCard(Modifier.fillMaxWidth().animateContentSize(), padding = 14.dp) {
            shown.forEachIndexed { i, n ->
                Row(verticalAlignment = Alignment.Top) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.width(14.dp)) {
                        Box(Modifier.padding(top = 5.dp).size(8.dp).clip(CircleShape).background(Palette.faint))
                        // The connecting line is drawn under every dot except the last visible
                        // one. If notes are hidden, it is drawn under that last dot as well, so
                        // the line runs on toward the toggle; for example, with 3 shown and 2
                        // hidden, all 3 dots get a line.
                        if (i < shown.lastIndex || hidden > 0) Box(Modifier.width(1.dp).height(22.dp).background(Palette.line))
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.padding(bottom = 6.dp)) {
                        Text(n.body, color = Palette.ink, style = MaterialTheme.typography.bodyMedium)
                        // listOfNotNull drops a null author, so the line shows just the time with
                        // no leading " · ".
                        Text(listOfNotNull(n.author, timeAgo(n.createdAt)).joinToString(" · "), color = Palette.faint, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            if (hidden > 0 || (expanded && items.size > 4)) {
                // haptic = false turns off haptic feedback for this bounceClick. The whole row is
                // clickable and calls onToggle; the caller must flip expanded for the label and
                // arrow to change.
                Row(Modifier.fillMaxWidth().padding(top = 6.dp).bounceClick(haptic = false, onClick = onToggle).testTag("activity_toggle"), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                    Text(if (expanded) "Show less" else "Show $hidden more", color = Palette.black, style = MaterialTheme.typography.labelLarge)
                    Icon(if (expanded) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown, null, Modifier.size(20.dp), tint = Palette.black)
                }
            }
        }
    }
}

/**
 * Shown when a lead's details aren't saved on this phone and it's offline.
 * When [lead] is known, its name, number, city and source are still shown,
 * and only the notes, calls and follow-ups are said to be missing.
 * [onRetry] tries again. testTags: lead_offline, lead_offline_retry.
 */
@Composable
fun OfflineLeadState(lead: Lead?, countryCode: String, onRetry: () -> Unit) {
    // verticalScroll keeps the header card, message and retry button reachable on short screens.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .testTag("lead_offline"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With a null lead there is no header card; only the offline icon, the message and the
        // retry button appear.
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
                // If phone, city and source are all null, meta is an empty string, so the line is
                // left out rather than drawn blank.
                if (meta.isNotBlank()) {
                    Text(meta, color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
                }
                // Quick actions for the number, usable while offline.
                lead.phone?.let {
                    Spacer(Modifier.height(12.dp))
                    // The quick actions get the raw phone string and the caller's countryCode, not
                    // the formatted text used in meta.
                    QuickActions(it, lead.name, countryCode, size = 44.dp)
                }
            }
        }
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
 * Zeroing seconds and nanos puts the reminder on a whole minute: at 14:37:52.3 with hours = 2 the
 * result is 16:37:00. The time comes from the system clock in the default time zone.
 */
internal fun reminderInHours(hours: Long): LocalDateTime =
    LocalDateTime.now().plusHours(hours).withSecond(0).withNano(0)

/**
 * This gives tomorrow's date at the given hour with zero minutes, so hour = 9 means 09:00
 * tomorrow. atTime throws DateTimeException if the hour is outside 0 to 23.
 */
internal fun reminderTomorrow(hour: Int): LocalDateTime =
    LocalDate.now().plusDays(1).atTime(hour, 0)
