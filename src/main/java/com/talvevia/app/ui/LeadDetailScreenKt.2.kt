package com.talvevia.app.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.LeadDetailLogic
import com.talvevia.app.data.Note
import com.talvevia.app.data.timeAgo

// Activity timeline of the lead detail screen: lists recent notes with a show-more and show-less toggle.
@Composable
fun ActivityTimeline(items: List<Note>, expanded: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    // An empty list renders nothing at all, not even the "Activity" header.
    if (items.isEmpty()) return
    val shown = LeadDetailLogic.visible(items, expanded, 3)
    val hidden = LeadDetailLogic.hidden(items, expanded, 3)
    Column(modifier.fillMaxWidth().testTag("activity_section"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionHeader("Activity")
        // animateContentSize animates the card's height change when notes are added or removed by
        // the toggle.
        SoftCard(Modifier.fillMaxWidth().animateContentSize(), padding = 14.dp) {
            shown.forEachIndexed { i, n ->
                Row(verticalAlignment = Alignment.Top) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.width(14.dp)) {
                        Box(Modifier.padding(top = 5.dp).size(8.dp).clip(CircleShape).background(Palette.faint))
                        // The connector line joins each dot to the next one. The last shown note
                        // normally gets none, but keeps it while notes are hidden, so the line
                        // runs toward the toggle.
                        if (i < shown.lastIndex || hidden > 0) Box(Modifier.width(1.dp).height(22.dp).background(Palette.line))
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.padding(bottom = 6.dp)) {
                        Text(n.body, color = Palette.ink, style = MaterialTheme.typography.bodyMedium)
                        // listOfNotNull drops a null author, so the line shows only the time
                        // instead of starting with " · ". With both present it reads "author ·
                        // time".
                        Text(listOfNotNull(n.author, timeAgo(n.createdAt)).joinToString(" · "), color = Palette.faint, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            if (hidden > 0 || (expanded && items.size > 4)) {
                Row(Modifier.fillMaxWidth().padding(top = 6.dp).bounceClick(haptic = false, onClick = onToggle).testTag("activity_toggle"), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                    // While collapsed, the label states how many notes are hidden, for example
                    // "Show 2 more".
                    Text(if (expanded) "Show less" else "Show $hidden more", color = Palette.black, style = MaterialTheme.typography.labelLarge)
                    Icon(if (expanded) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown, null, Modifier.size(20.dp), tint = Palette.black)
                }
            }
        }
    }
}
