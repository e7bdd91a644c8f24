package com.talvevia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AirplanemodeActive
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Hints for fixing a connection problem: what to switch on when the device is
 * offline, otherwise to wait and retry or change the network.
 */
internal class ProblemTipsContent(private val offline: Boolean) :
        (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(cardScope: ColumnScope, composer: Composer, changed: Int) {
        // Nothing is redrawn when the inputs are unchanged and the composer allows skipping.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                    1025739023,
                    changed,
                    -1,
                    "com.talvevia.app.ui.ProblemContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StartScreen.kt:350)"
            )
        }
        // Each branch sits in its own replace group with a distinct key. Switching between offline
        // and online then swaps in the other set of tips instead of reusing the first branch's
        // slots.
        if (offline) {
            composer.startReplaceGroup(616174828)
            Tip(
                    Icons.Rounded.Wifi, "Turn on Wi-Fi or mobile data", composer, 48
            )
            Tip(
                    Icons.Rounded.AirplanemodeActive,

                    "Make sure Airplane mode is off",
                    composer, 48
            )
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(616378188)
            Tip(
                    Icons.Rounded.Schedule, "Wait a minute, then try again", composer, 48
            )
            Tip(
                    Icons.Rounded.Wifi,

                    "Or switch between Wi-Fi and mobile data",
                    composer, 48
            )
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
