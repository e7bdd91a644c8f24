/*
 * Draws one reminder as a tappable card in a lazy list. It marks the reminder overdue when it is
 * not done and its time is before the given now. It shows the reminder's text above a date line
 * that turns red when overdue. A tap hands the reminder to the view model.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talvevia.app.AppViewModel
import com.talvevia.app.data.Reminder
import com.talvevia.app.data.formatDateTime

/** One reminder card in the reminders list; animates on insert/move. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyItemScope.RemindersTabItem(
    items: List<Reminder>, index: Int, now: Long, vm: AppViewModel,
) {
    val r = items[index]
    // Uses the caller's now, so every card in one pass compares against the same instant. Done
    // reminders are never overdue.
    val overdue = !r.done && r.remindAt < now
    // The appear delay comes from the reminder's position in vm.reminders, not from index in
    // items.
    SoftCard(Modifier.fillMaxWidth().animateItem().appear(vm.reminders.indexOf(r)), onClick = { vm.onReminderTapped(r) }, padding = 14.dp) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(r.text, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface, maxLines = 3, overflow = TextOverflow.Ellipsis)
            val bits = buildList {
                // A blank lead name is skipped, giving just the date instead of "date · name".
                add(formatDateTime(r.remindAt)); if (r.leadName.isNotBlank()) add(r.leadName)
            }
            Text(bits.joinToString(" · "), style = MaterialTheme.typography.labelSmall, color = if (overdue) Palette.Red else MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
