package com.talvevia.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.MetaLogic
import com.talvevia.app.data.MetaPageForm

/**
 * Part of the Facebook connection UI: the dialog that adds a form, with its
 * import-window choices, a notify switch, and the confirm and dismiss buttons.
 */
@Composable
private fun AddFormDialog(
    form: MetaPageForm,
    projectName: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConnect: (days: Int, notify: Boolean) -> Unit,
) {
    // Both choices are remembered without keys, so they persist across recompositions and start
    // over at 30 days and notify on each time the dialog opens. If 30 is not among IMPORT_CHOICES,
    // no pill starts selected.
    var days by remember { mutableIntStateOf(30) }
    var notify by remember { mutableStateOf(true) }
    // The confirm button is disabled while busy, so a second tap can't start another connect.
    // Cancel and outside dismissal stay available.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Palette.white,
        shape = cardShape,
        title = { Text("Connect ${form.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "New leads from this form go to $projectName.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text("Bring in earlier leads", style = MaterialTheme.typography.labelLarge)
                // Scrolls sideways so a long row of pills stays reachable instead of being
                // squeezed to the dialog width.
                Row(
                    Modifier
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each choice is a (days, label) pair. Selection is by equal day value, and
                    // the test tag uses that value, so tags stay unique only while day values are
                    // distinct.
                    MetaLogic.IMPORT_CHOICES.forEach { (d, label) ->
                        Pill(
                            label,
                            days == d,
                            { days = d },
                            Modifier.testTag("facebook_days_$d"),
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight makes the label fill the remaining width, pushing the switch to the
                    // row's end.
                    Text(
                        "Alert the team about new leads",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Switch(
                        checked = notify,
                        onCheckedChange = { notify = it },
                        modifier = Modifier.testTag("facebook_notify"),
                        colors = blackSwitch(),
                    )
                }
                Text(
                    "Earlier leads come in quietly: no alerts, no auto-assign.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Palette.faint,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConnect(days, notify) },
                enabled = !busy,
                modifier = Modifier.testTag("facebook_confirm_add"),
            ) { Text("Connect form") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
