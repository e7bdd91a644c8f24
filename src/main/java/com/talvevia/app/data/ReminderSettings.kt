package com.talvevia.app.data

/** The user's reminder preferences. */
data class ReminderSettings(
    val enabled: Boolean = true,
    val mode: ReminderMode = ReminderMode.Normal,
    val lang: VoiceLang = VoiceLang.Hinglish,
)
