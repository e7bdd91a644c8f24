/*
 * Click handler that sets a reminder's done flag to the opposite of the captured reminder's value.
 */
package com.talvevia.app.ui

import com.talvevia.app.AppViewModel
import com.talvevia.app.data.Reminder

internal class ReminderDoneToggle(
    private val vm: AppViewModel,
    private val reminder: Reminder,
) : () -> Unit {
    override fun invoke() {
        vm.setReminderDone(reminder, !reminder.done)
    }
}
