package com.talvevia.app.reminders

import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent

/**
 * Process-wide, in-memory state of the ringing reminder.
 */
object RingState {
    /** id of the reminder currently ringing */
    @Volatile var current: Int? = null
    /**
     * Both fields are volatile, so a write on one thread is visible to readers on any other
     * thread.
     */
    @Volatile var engaged: Boolean = false

    /**
     * Whether any activity on the device handles the speech-recognition intent.
     */
    fun voiceInputAvailable(ctx: Context): Boolean =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).resolveActivity(ctx.packageManager) != null
}
