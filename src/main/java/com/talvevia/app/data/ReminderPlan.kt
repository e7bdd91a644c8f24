package com.talvevia.app.data

/**
 * Decides which local reminders should be armed, and at what time.
 *
 * Rules:
 *  - a reminder the user snoozed is armed at its snoozed time, any other at its own time;
 *  - a reminder that already rang and was not snoozed is not re-armed;
 *  - anything overdue by more than [GRACE_SEC] is skipped rather than fired late.
 */
object ReminderPlan {
    const val GRACE_SEC: Long = 5 * 60

    fun alarms(
        reminders: List<LocalReminder>,
        rang: Set<Int>,
        snoozed: Map<Int, Long>,
        nowSec: Long,
    ): Map<Int, Long> =
        reminders.mapNotNull { r ->
            val at = snoozed[r.id] ?: r.at
            val isSnooze = snoozed.containsKey(r.id)
            // A snooze overrides an earlier ring.
            val alreadyRang = r.id in rang && !isSnooze
            // The bound is inclusive: with nowSec 1000, a reminder at 700 is still armed and one
            // at 699 is dropped.
            if (!alreadyRang && at >= nowSec - GRACE_SEC) r.id to at else null
        }.toMap()
}
