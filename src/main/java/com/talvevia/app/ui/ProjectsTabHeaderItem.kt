/*
 * Builds the header row of the projects list: a label with the project count and, when there are
 * several projects, a text toggle that expands or collapses every card. It shares the expanded
 * map, keyed by project id, with the cards, so a click here changes what the cards read.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvevia.app.AppViewModel

internal fun projectsTabHeaderItem(
    vm: AppViewModel,
    expanded: SnapshotStateMap<Int, Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The count comes from the view model's projects, not from the entries in the map.
        SectionLabel("Projects · ${vm.projects.size}", Modifier.weight(1f))
        // With zero or one project no toggle is shown.
        if (vm.projects.size > 1) {
            // One expanded card is enough to make the label offer "Collapse all".
            val anyExpanded = expanded.values.any { it }
            Text(
                if (anyExpanded) "Collapse all" else "Expand all",
                color = Palette.muted,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.clip(CircleShape)
                    // Reads the map at click time so the toggle follows the current state
                    .bounceClick(haptic = false) {
                        // The target is true only when no card is expanded, so a mixed state
                        // collapses everything; with two projects and one open, target is false.
                        val target = !expanded.values.any { it }
                        // Every current project id is written, so projects that had no entry yet
                        // are added to the map.
                        vm.projects.forEach { expanded[it.id] = target }
                    }
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .testTag("projects_expand_all"),
            )
        }
    }
}
