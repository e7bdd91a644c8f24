/*
 * Lays out the body of the pipeline editing section: an optional red problem line above a row with
 * a reset button and a save button. The caller owns the edited status list as mutable state. Reset
 * overwrites it with a normalized copy of the project's stored statuses, and save passes it to the
 * caller's callback with a completion function that does nothing.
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
import com.talvevia.app.data.PipelineEditor
import com.talvevia.app.data.Project
import com.talvevia.app.data.Status

// Body of the expanded pipeline section: shows the validation problem, a reset and a save button.
@Composable
internal fun AnimatedVisibilityScope.PipelineSectionContent(
    problem: String?,
    list: MutableState<List<Status>>,
    project: Project,
    onSave: (List<Status>, () -> Unit) -> Unit,
    busy: Boolean,
) {
    Column {
        Spacer(Modifier.height(14.dp))
        // The text is shown only when problem is non-null; a null problem adds nothing above the
        // buttons.
        problem?.let {
            Text(
                it,
                color = Palette.red,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            SoftButton(
                "Reset",
                {
                    // Discards the edits by rebuilding the list from project.statuses through
                    // PipelineEditor.normalize. Writing list.value makes composables that read
                    // this state recompose.
                    list.value = PipelineEditor.normalize(project.statuses)
                },
                Modifier.weight(1f)
            )
            // Weight 2 against Reset's weight 1 gives this button two thirds of the row's width.
            // It stays disabled while a problem is present, and the test tag lets UI tests find
            // it.
            PrimaryButton(
                "Save pipeline",
                { onSave(list.value) {} },
                Modifier
                    .weight(2f)
                    .testTag("save_pipeline"),
                enabled = problem == null,
                loading = busy
            )
        }
    }
}
