/*
 * Sets up app-wide services once per process: it creates the notification channels, connects
 * reminder changes in Api to a server sync, re-arms the local reminder schedule, and asks for one
 * sync on every cold start.
 */
package com.talvevia.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.talvevia.app.calls.CallNotify
import com.talvevia.app.data.Api
import com.talvevia.app.reminders.ReminderRingService
import com.talvevia.app.reminders.ReminderScheduler
import com.talvevia.app.reminders.ReminderSync

class TalveViaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Creating a channel that already exists does not change its user-adjusted settings, so
        // running this on every start is allowed.
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_LEADS, "New leads & reminders", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Alerts when a new lead arrives or a reminder is due" },
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_REMINDERS, "Follow-up reminders", NotificationManager.IMPORTANCE_HIGH)
                .apply {
                    description = "Rings when a follow-up is due, even without internet"
                    enableVibration(true)
                },
        )
        CallNotify.createChannels(this)
        ReminderRingService.createChannels(this)
        // Any change to reminders triggers a sync with the server.
        Api.onRemindersChanged = { ReminderSync.requestSync(this) }
        // Scheduled reminders are set again on every process start.
        ReminderScheduler.rearm(this)
        // Pull once on every cold start.
        ReminderSync.requestSync(this)
    }

    companion object {
        const val CHANNEL_LEADS = "leads"
        const val CHANNEL_REMINDERS = "reminders"
    }
}
