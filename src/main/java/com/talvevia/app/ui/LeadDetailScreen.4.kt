package com.talvevia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.LeadDetailLogic
import com.talvevia.app.data.Reminder
import com.talvevia.app.data.formatDateTime

@Composable
fun RemindersSection(
    reminders: List<Reminder>,
    nowSec: Long,
    onAdd: () -> Unit,
    onToggle: (Reminder) -> Unit,
    onDelete: (Reminder) -> Unit,
    modifier: Modifier = Modifier,
    canAdd: Boolean = true
) {
    val sorted = LeadDetailLogic.sortReminders(reminders)
    // The badge reads the unsorted list and the same nowSec as the rows, so the header count and
    // the per-row Overdue labels agree for a given nowSec.
    val badge = LeadDetailLogic.reminderBadge(reminders, nowSec)
    Column(
        modifier.fillMaxWidth().testTag("reminders_section"),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The badge colour turns red only when the badge text contains "overdue", so rewording
        // that text in reminderBadge changes the colour too. A null badge stays muted. Without
        // canAdd the action slot is null, so no Add chip appears.
        SectionHeader(
            "Reminders", badge,
            if (badge?.contains("overdue") == true) Palette.red else Palette.muted,
            if (canAdd) ({ AddChip("Add", onAdd, Modifier.testTag("add_reminder")) }) else null
        )
        if (sorted.isEmpty()) {
            SoftCard(Modifier.fillMaxWidth(), padding = 14.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(Palette.surface),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Rounded.NotificationsNone, null, tint = Palette.muted)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text("No reminders yet", style = MaterialTheme.typography.titleMedium)
                        // The hint is hidden when canAdd is false, because there is no Add chip to
                        // act on.
                        if (canAdd) {
                            Text(
                                "Set one so you never miss a follow-up.",
                                color = Palette.muted,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        } else {
            SoftCard(Modifier.fillMaxWidth(), padding = 4.dp) {
                sorted.forEachIndexed { idx, reminder ->
                    val state = LeadDetailLogic.reminderState(reminder, nowSec)
                    // The divider is drawn only before the second row onward, so it sits between
                    // rows and never above the first.
                    if (idx > 0) HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = Palette.line
                    )
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp, vertical = 8.dp)
                            .testTag("reminder_${reminder.id}"),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CheckCircle(
                            checked = reminder.done,
                            onClick = { onToggle(reminder) }
                        )
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) lets the text take the leftover width, which keeps the
                        // Overdue label and the delete button against the end.
                        Column(Modifier.weight(1f)) {
                            Text(
                                formatDateTime(reminder.remindAt),
                                style = MaterialTheme.typography.titleMedium,
                                color = if (state == LeadDetailLogic.ReminderState.Done) Palette.faint else Palette.ink
                            )
                            if (reminder.text.isNotBlank()) {
                                Text(
                                    reminder.text,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = Palette.muted,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                        if (state == LeadDetailLogic.ReminderState.Overdue) {
                            Text(
                                "Overdue",
                                style = MaterialTheme.typography.labelMedium,
                                color = Palette.red,
                                modifier = Modifier.testTag("overdue_${reminder.id}")
                            )
                        }
                        IconButton(
                            onClick = { onDelete(reminder) },
                            modifier = Modifier.testTag("delete_reminder_${reminder.id}")
                        ) {
                            Icon(
                                Icons.Rounded.Delete,
                                contentDescription = "Delete reminder",
                                tint = Palette.faint,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
