package com.talvevia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.Project
import com.talvevia.app.data.SourceCatalog

/**
 * The summary line shown for a project's lead sources, with its status dot
 * and the add action when no source is set yet.
 */
@Composable
fun SourcesLine(p: Project, showAdd: Boolean, onAdd: () -> Unit) {
    val summary = SourceCatalog.summary(p.sourceSummary)
    // One connection with a non-null lastError is enough to turn both the dot and the summary text
    // red.
    val hasError = p.connections.any { it.lastError != null }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(8.dp).clip(CircleShape).background(
                when {
                    // A null summary outranks any connection error, so the dot stays faint even if
                    // a connection has failed.
                    summary == null -> Palette.faint
                    hasError -> Palette.red
                    else -> Palette.green
                },
            ),
        )
        Spacer(Modifier.width(8.dp))
        if (summary == null) {
            // Weight 1 takes the free width, which pushes the add action to the end of the row.
            Text(
                "No lead source yet",
                color = Palette.muted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            // The add action appears only when there is no summary and the caller allows it.
            if (showAdd) {
                Row(
                    Modifier.clip(CircleShape).bounceClick(onClick = onAdd)
                        .padding(horizontal = 8.dp, vertical = 4.dp).testTag("add_source"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Add", color = Palette.black, style = MaterialTheme.typography.labelMedium)
                    // The icon has no description of its own because the "Add" text beside it
                    // labels the action.
                    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null,
                        tint = Palette.black, modifier = Modifier.size(16.dp))
                }
            }
        } else {
            // Kept to one line and ellipsized so a long summary cannot grow the row.
            Text(
                summary,
                color = if (hasError) Palette.red else Palette.muted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).testTag("sources_line"),
            )
        }
    }
}
