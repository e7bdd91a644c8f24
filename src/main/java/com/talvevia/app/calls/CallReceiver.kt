package com.talvevia.app.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.talvevia.app.data.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Listens for the Android call-state broadcast: shows the caller card while the
 * phone rings, records when a call is picked up, and hands the finished call to
 * [CallHandler].
 */
class CallReceiver : BroadcastReceiver() {

    /**
     * Each broadcast gets a fresh receiver, so the call phase and answer time live in Prefs
     * between broadcasts.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return

        val prefs = Prefs(context)
        if (!prefs.callSettings.enabled || prefs.token == null) return

        val now = System.currentTimeMillis()
        when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {

            // Phone is ringing — a customer is calling. Try the overlay path.
            TelephonyManager.EXTRA_STATE_RINGING -> {
                // Only idle moves to ringing, so a second ringing during an active call keeps the
                // offhook phase and its start time.
                if (prefs.callPhase == "idle") prefs.callPhase = "ringing"
                val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                if (number.isNullOrBlank()) return                 // no number to show
                if (!CallerOverlay.allowed(context)) return
                // goAsync lets the coroutine outlive onReceive; finish runs after runCatching even
                // on timeout or failure.
                val pending = goAsync()                            // keep the receiver alive
                val app = context.applicationContext
                CoroutineScope(Dispatchers.IO).launch {
                    runCatching {
                        withTimeout(9_000) { CallerOverlay.ringing(app, number) }
                    }
                    pending.finish()
                }
            }

            // Call picked up (or dialling out) — record the answer time once.
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                // Repeated offhook broadcasts keep the first answer time.
                if (prefs.callPhase != "offhook") {
                    prefs.callPhase = "offhook"
                    prefs.offhookAtMs = now
                }
            }

            // Call ended — fire the handler if this was a real call we observed.
            TelephonyManager.EXTRA_STATE_IDLE -> {
                val phase = prefs.callPhase
                // Reset before any return so the next call starts from idle.
                prefs.callPhase = "idle"
                // Remove the caller card on the main thread.
                CoroutineScope(Dispatchers.Main).launch {
                    runCatching { CallerOverlay.ended(context.applicationContext) }
                }
                // An idle broadcast with no earlier ringing or offhook is not handed on.
                if (phase == "idle") return          // no call was in progress
                // Ringing then idle gives 0. Offhook at 1_000 and idle at 61_000 gives 60_000 ms.
                val talkedMs = if (phase == "offhook") now - prefs.offhookAtMs else 0L
                val pending = goAsync()
                val app = context.applicationContext
                CoroutineScope(Dispatchers.IO).launch {
                    runCatching {
                        withTimeout(25_000) {
                            CallHandler(app).callEnded(talkedMs, now)
                        }
                    }
                    pending.finish()
                }
            }
        }
    }
}
