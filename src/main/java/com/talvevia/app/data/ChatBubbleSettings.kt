package com.talvevia.app.data

import java.time.DayOfWeek

/** The WhatsApp chat bubble's settings; times are minutes since midnight. */
data class ChatBubbleSettings(
    val enabled: Boolean = false,
    val logSends: Boolean = true,
    val workHoursOnly: Boolean = false,
    val workStart: Int = 9 * 60,
    val workEnd: Int = 20 * 60,
    val workDays: Set<DayOfWeek> = DayOfWeek.values().toSet() - DayOfWeek.SUNDAY,
)
