/*
 * Shows the footer of a column-editing section: an optional error line, a warning when saved
 * columns were removed, and Reset and Save buttons that act on a list the caller owns. listState
 * holds the edits and project.columns the saved version. Reset copies the saved list back, and
 * Save passes the current list to onSave. Save stays disabled while problem is non-null and shows
 * loading while busy.
 */
package com.talvevia.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.talvevia.app.data.CustomColumn
import com.talvevia.app.data.Project

@Composable
internal fun AnimatedVisibilityScope.ColumnsSectionContent(
    problem: String?,
    project: Project,
    listState: MutableState<List<CustomColumn>>,
    onSave: (List<CustomColumn>, () -> Unit) -> Unit,
    busy: Boolean,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(14.dp))
        if (problem != null) {
            Text(problem, color = Palette.red, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 8.dp))
        }
        // Warn when a saved column is missing from the edited list.
        if (project.columns.any { local -> listState.value.none { it.id == local.id } }) {
            // Matching is by id: saved a, b against edited a shows this text, while edited a, b, c
            // does not.
            Text(
                "Deleting a column also removes its values from your leads.",
                color = Palette.muted, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            SoftButton("Reset", { listState.value = project.columns }, Modifier.weight(1f))
            // Weights 1 and 2 give Save twice Reset's width, and the completion callback handed to
            // onSave is an empty lambda.
            PrimaryButton("Save columns", { onSave(listState.value) {} }, Modifier.weight(2f).testTag("save_columns"), enabled = problem == null, loading = busy)
        }
    }
}
