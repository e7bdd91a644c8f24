package com.talvevia.app.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.LeadDetailLogic
import kotlin.Pair

/**
 * Label/value rows shown with a "show more" cap.
 */
@Composable
fun DetailsCard(rows: List<Pair<String, String>>, expanded: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().testTag("details_card"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // An empty list gives a null count rather than "0", so the header shows no number.
        SectionHeader("Details", count = rows.takeIf { it.isNotEmpty() }?.size?.toString())
        // animateContentSize animates the height change when expanded flips.
        SoftCard(Modifier.fillMaxWidth().animateContentSize(), padding = 4.dp) {
            if (rows.isEmpty()) Text("No other details.", Modifier.padding(12.dp), color = Palette.muted)
            // The row cap of 5 is also passed to hidden below. Change both together so the "Show N
            // more" count matches.
            LeadDetailLogic.visible(rows, expanded, 5).forEachIndexed { i, (label, value) ->
                if (i > 0) HorizontalDivider(modifier = Modifier.padding(horizontal = 12.dp), color = Palette.line)
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp), verticalAlignment = Alignment.Top) {
                    // Labels take 40% of the width and are cut to 2 lines. Values take 60% and are
                    // cut to 4 lines.
                    Text(label, Modifier.weight(0.4f), style = MaterialTheme.typography.bodyMedium, color = Palette.faint, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(value, Modifier.weight(0.6f), style = MaterialTheme.typography.bodyMedium, maxLines = 4, overflow = TextOverflow.Ellipsis)
                }
            }
            val hidden = LeadDetailLogic.hidden(rows, expanded, 5)
            // The toggle shows whenever rows are hidden, or while expanded with more than 6 rows
            // so "Show less" stays reachable. The second clause does not depend on what hidden
            // returns.
            if (hidden > 0 || (expanded && rows.size > 6)) {
                HorizontalDivider(modifier = Modifier.padding(horizontal = 12.dp), color = Palette.line)
                Row(
                    Modifier.fillMaxWidth().bounceClick(onClick = onToggle).padding(vertical = 12.dp).testTag("details_toggle"),
                    horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(if (expanded) "Show less" else "Show $hidden more", style = MaterialTheme.typography.labelLarge, color = Palette.black)
                    Icon(if (expanded) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown, null, Modifier.size(20.dp), Palette.black)
                }
            }
        }
    }
}
