/*
 * Shows one tappable row per project and keeps the chosen project ids in the caller-owned ids
 * state, which the row tap and its checkbox both change through the same toggle. The caller also
 * owns submitted, which is only read here to color the empty-selection hint. With no projects,
 * only the info row appears, because the hint needs at least one project.
 */
package com.talvevia.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.Project

/**
 * The project picker: a checkbox list of the projects a member is given access to.
 */
@Composable
internal fun AnimatedVisibilityScope.AccessFormContent(
    projects: List<Project>,
    ids: MutableState<Set<Int>>,
    submitted: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        if (projects.isEmpty()) {
            InfoRow("There are no projects yet. Give access to all projects, or create one first.")
        }
        projects.forEach { pr ->
            val on = pr.id in ids.value
            // Works from the value read in this composition: with ids {2, 5}, project 5 gives {2}
            // and project 7 gives {2, 5, 7}; assigning a new set is what triggers recomposition.
            val toggle = {
                ids.value = if (on) ids.value - pr.id else ids.value + pr.id
            }
            // The whole row is the tap target, clipped first so its click drawing stays in
            // ButtonShape; the tag holds the project id so each row is found on its own.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(ButtonShape)
                    .bounceClick(onClick = toggle)
                    .padding(horizontal = 6.dp, vertical = 4.dp)
                    .testTag("project_pick_${pr.id}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ProjectTile(pr.name, pr.color, size = 34.dp)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the name the space left between tile and checkbox, so long
                // names are cut with an ellipsis instead of pushing the checkbox out.
                Text(pr.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Ignores the new checked value and calls toggle, so both paths flip from the same
                // on.
                Checkbox(
                    checked = on,
                    onCheckedChange = { toggle() },
                    colors = CheckboxDefaults.colors(checkedColor = Palette.Black, uncheckedColor = Palette.Faint, checkmarkColor = Palette.White),
                )
            }
        }
        // Hint while nothing is picked; turns red once the form was submitted.
        if (projects.isNotEmpty() && ids.value.isEmpty()) {
            Text(
                "Pick at least one project, or turn on All projects.",
                Modifier.padding(horizontal = 6.dp).testTag("pick_project_hint"),
                color = if (submitted.value) Palette.Red else Palette.Faint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
