package com.talvevia.app

import android.app.Application
import com.talvevia.app.reminders.ReminderSync

/** Ask the backend to send reminders to this install, and remember the token
 *  ONLY on success. */
internal suspend fun AppViewModel.registerPushToken(value: String) {
    // Any failure is swallowed and leaves the previously stored token untouched.
    runCatching {
        api.registerDevice(value, ReminderSync.ringsHere(getApplication<Application>()))
    }.onSuccess { prefs.pushToken = value }
}
