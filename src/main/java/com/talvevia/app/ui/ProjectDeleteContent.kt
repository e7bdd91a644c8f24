/*
 * Shows a project's delete section inside a column: a title, a line saying how many leads are
 * removed, and a danger-styled button. The button does not delete anything itself. It only sets
 * the shared confirmDelete state to true, so whoever holds that state must run the confirmation
 * and the deletion.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.talvevia.app.data.Project

@Composable
internal fun ColumnScope.ProjectDeleteContent(
    project: Project,
    confirmDelete: MutableState<Boolean>,
) {
    Text("Delete project", style = MaterialTheme.typography.titleMedium)
    // The plural is chosen by count: 1 gives "1 lead", while 0 or 3 give "0 leads" or "3 leads".
    val detail = "Deletes its ${project.leadCount} lead" +
        "${if (project.leadCount == 1) "" else "s"}, notes and reminders."
    Text(detail, color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
    Spacer(modifier = Modifier.height(12.dp))
    SoftButton(
        "Delete project",
        { confirmDelete.value = true },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("delete_project"),
        danger = true,
    )
}
