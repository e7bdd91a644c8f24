/*
 * Draws one reminder as a row: a done check circle, the lead name, an optional note, the due time,
 * and a delete button. Click handlers are reminder action objects remembered per view model and
 * reminder, so they are rebuilt only when either changes. The caller decides whether the reminder
 * is overdue, and that only changes the time label's prefix and colour.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.Reminder
import com.talvevia.app.data.formatDateTime

@Composable
internal fun ColumnScope.ReminderSoftCard(
    reminder: Reminder, vm: AppViewModel, overdue: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Keyed on the reminder, so a new reminder instance gets a new toggle that negates its
        // current done value and not an old one.
        CheckCircle(checked = reminder.done, onClick = remember(vm, reminder) { ReminderDoneToggle(vm, reminder) })
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = reminder.leadName,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
            if (reminder.text.isNotBlank()) {
                Text(
                    text = reminder.text,
                    color = Palette.muted,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // An overdue reminder's label is "Overdue · " followed by the formatted time, in red;
            // otherwise it is just the time, in the faint colour.
            Text(
                text = (if (overdue) "Overdue · " else "") + formatDateTime(reminder.remindAt),
                color = if (overdue) Palette.red else Palette.faint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        IconButton(onClick = remember(vm, reminder) { ReminderDeleteAction(vm, reminder) }) {
            GlyphTrash(size = 15.dp)
        }
    }
}
