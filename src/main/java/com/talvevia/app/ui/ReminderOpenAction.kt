/*
 * Click handler that opens a reminder's lead through the view model, using its lead id.
 */
package com.talvevia.app.ui

import com.talvevia.app.AppViewModel
import com.talvevia.app.data.Reminder

internal class ReminderOpenAction(
    private val vm: AppViewModel,
    private val reminder: Reminder,
) : () -> Unit {
    override fun invoke() {
        vm.openLead(reminder.leadId)
    }
}
