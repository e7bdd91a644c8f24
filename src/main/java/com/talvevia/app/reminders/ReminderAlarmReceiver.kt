package com.talvevia.app.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat
import com.talvevia.app.data.LocalReminder

class ReminderAlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != "com.talvevia.app.REMINDER_FIRE") return
    // A missing extra reads as 0.
    val id = intent.getIntExtra("reminder_id", 0)
    val store = ReminderStore(context)
    val reminder = store.find(id) ?: return

    val s = store.settings
    // id=-1 fires even when reminders are off; the others only when they are on.
    if (!s.enabled && id != LocalReminder.TEST_ID) return

    // The alarm is rung by a foreground service.
    val svc = Intent(context, ReminderRingService::class.java).putExtra("reminder_id", id)
    // startForegroundService can throw, for example when the app may not start a foreground
    // service from the background.
    try {
      context.startForegroundService(svc)
    } catch (e: Exception) {
      // The service did not start, so show a fallback notification.
      ReminderSync.markRang(context, id) // mark the reminder as rung
      ReminderRingService.createChannels(context)
      runCatching {
        NotificationManagerCompat.from(context)
        .notify(id + 90000, ReminderRingService.fallback(context, reminder))
      }
    }
  }
}
