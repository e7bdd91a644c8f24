package com.talvevia.app.ui

import com.talvevia.app.AppViewModel
import kotlinx.coroutines.delay

/**
 * Background loop: syncs, then reloads reminders and today stats, every 30s.
 */
internal suspend fun syncLoop(vm: AppViewModel) {
    while (true) {
        vm.syncNow()
        vm.loadReminders()
        vm.loadToday()
        delay(30_000)
    }
}
