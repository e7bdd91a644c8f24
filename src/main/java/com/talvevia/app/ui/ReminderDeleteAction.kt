/*
 * Click handler that asks the view model to delete the reminder captured at construction.
 */
package com.talvevia.app.ui

import com.talvevia.app.AppViewModel
import com.talvevia.app.data.Reminder

internal class ReminderDeleteAction(
    private val vm: AppViewModel,
    private val reminder: Reminder,
) : () -> Unit {
    override fun invoke() {
        vm.deleteReminder(reminder)
    }
}
