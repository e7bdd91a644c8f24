/*
 * Builds and posts the app's call notifications on two channels: a low-importance one for logged
 * or failed calls and a high-importance one for after-call prompts. Every notification goes
 * through post with the single ID, so each new one replaces whichever is showing, and cancel
 * removes it. On Android 8 and later the channels must exist before posting, or the notifications
 * are not shown.
 */
package com.talvevia.app.calls

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.talvevia.app.MainActivity
import com.talvevia.app.R
import com.talvevia.app.data.Lead
import com.talvevia.app.data.PhoneCall
import com.talvevia.app.data.PhoneUtils

/** Notifications for call logging — quiet entries and separate interactive notifications. */
object CallNotify {

    const val CHANNEL_LOG = "call_log"
    const val CHANNEL_ASK = "call_ask"
    /**
     * One ID for all call notifications, so only the latest stays visible.
     */
    const val ID = 7301

    fun createChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists only updates its name and description, not an
        // importance the user has changed.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_LOG, "Logged calls", NotificationManager.IMPORTANCE_LOW)
                .apply { description = "A quiet note when a call with a lead was logged" }
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ASK, "After a call", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Add a note or a new lead right after a call" }
        )
    }

    /** Call logged on the lead — not interactive, just a status line. */
    fun logged(ctx: Context, lead: Lead, summary: String) {
        post(
            ctx, CHANNEL_LOG,
            title = "$summary · ${lead.name}",
            text = "Logged on the lead",
            tap = openLead(ctx, lead.id)
        )
    }

    /** Interactive after-call notification that opens the given card. */
    fun ask(ctx: Context, title: String, text: String, card: Intent) {
        // The fixed request code 2 with FLAG_UPDATE_CURRENT means cards aimed at the same activity
        // reuse one PendingIntent, which takes the newest extras.
        post(ctx, CHANNEL_ASK, title, text, PendingIntent.getActivity(ctx, 2, card, FLAGS))
    }

    /** Could not log the call because there is no connection. */
    fun failed(ctx: Context, call: PhoneCall, who: String? = null) {
        post(
            ctx, CHANNEL_LOG,
            title = "Couldn't log the call with ${who ?: PhoneUtils.display(call.number)}",
            text = "No connection. Log it from the lead when you're back online.",
            tap = null
        )
    }

    fun cancel(ctx: Context) = NotificationManagerCompat.from(ctx).cancel(ID)

    /**
     * Using leadId as the request code keeps a separate PendingIntent per lead, so taps open the
     * right lead; the id travels as a string extra.
     */
    fun openLead(ctx: Context, leadId: Int): PendingIntent = PendingIntent.getActivity(
        ctx, leadId,
        Intent(ctx, MainActivity::class.java)
            .putExtra("lead_id", leadId.toString())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        FLAGS
    )

    /**
     * Auto-cancel removes the notification on tap; with tap null there is no content intent, and
     * tapping does nothing beyond dismissing it.
     */
    private fun post(ctx: Context, channel: String, title: String, text: String, tap: PendingIntent?) {
        val n = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .apply { tap?.let { setContentIntent(it) } }
            .build()
        // Without the notification permission the call is already logged — only the note's missing.
        runCatching { NotificationManagerCompat.from(ctx).notify(ID, n) }
    }

    /**
     * FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 and later.
     */
    private const val FLAGS =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
}
