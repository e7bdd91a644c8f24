package com.talvevia.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AirplanemodeActive
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.runtime.Composable

/**
 * Hints for fixing a connection problem: what to switch on when the device is
 * offline, otherwise to wait and retry or change the network.
 */
@Composable
internal fun ProblemTipsContent(offline: Boolean) {
    if (offline) {
        Tip(
                Icons.Rounded.Wifi, "Turn on Wi-Fi or mobile data"
        )
        Tip(
                Icons.Rounded.AirplanemodeActive,

                "Make sure Airplane mode is off"
        )
    } else {
        Tip(
                Icons.Rounded.Schedule, "Wait a minute, then try again"
        )
        Tip(
                Icons.Rounded.Wifi,

                "Or switch between Wi-Fi and mobile data"
        )
    }
}
