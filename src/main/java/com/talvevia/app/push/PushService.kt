package com.talvevia.app.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.talvevia.app.MainActivity
import com.talvevia.app.R
import com.talvevia.app.TalveViaApp
import com.talvevia.app.data.Api
import com.talvevia.app.data.Prefs
import com.talvevia.app.reminders.ReminderSync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives FCM: registers the device's push token and shows notifications from pushes.
 */
class PushService : FirebaseMessagingService() {
  /**
   * Registration runs only when a login token is already stored in Prefs.
   */
  override fun onNewToken(token: String) {
    val prefs = Prefs(this)
    // Until the user is logged in, there is nothing to register the device under.
    if (prefs.token == null) return
    CoroutineScope(Dispatchers.IO).launch {
      // pushToken is stored only after registerDevice succeeds, so a failed call leaves the
      // previous value unchanged.
      runCatching { Api(prefs).registerDevice(token, ReminderSync.ringsHere(this@PushService)) }
        .onSuccess { prefs.pushToken = token }
    }
  }

  override fun onMessageReceived(message: RemoteMessage) {
    // Any push is a reason to sync reminders.
    ReminderSync.requestSync(this)

    // type=reminder without a notification is the alarm's data push: if the reminder was already
    // handled on this device, the notification is not shown.
    if (message.data["type"] == "reminder" && message.notification == null) {
      // A missing or non-numeric reminder_id becomes null before being passed to handledHere.
      val reminderId = message.data["reminder_id"]?.toIntOrNull()
      if (ReminderSync.handledHere(this, reminderId)) return
    }

    // Notification data comes first; the data payload is the fallback.
    val title = message.notification?.title ?: message.data["title"] ?: return
    val body = message.notification?.body ?: message.data["body"].orEmpty()

    val openIntent = Intent(this, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      message.data["lead_id"]?.let { putExtra("lead_id", it) }
      message.data["workspace_id"]?.let { putExtra("workspace_id", it) }
      message.data["open"]?.let { putExtra("open", it) }
    }
    // The request code comes from the messageId hash, so each message keeps its own extras under
    // FLAG_UPDATE_CURRENT. Messages without an id all share code 0 and overwrite each other's
    // extras.
    val pending = PendingIntent.getActivity(
      this, message.messageId?.hashCode() ?: 0, openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val notification = NotificationCompat.Builder(this, TalveViaApp.CHANNEL_LEADS)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)
      .setContentIntent(pending)
      .build()
    // The same id is used as the notification id, so a repeated messageId, or any id-less push,
    // replaces the earlier notification.
    getSystemService(NotificationManager::class.java)
      .notify(message.messageId?.hashCode() ?: 0, notification)
  }
}
