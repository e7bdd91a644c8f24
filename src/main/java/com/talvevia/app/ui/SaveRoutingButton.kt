/*
 * Renders the full-width routing save button. It reads the current mode, chosen set and SLA from
 * their states and passes them to onSave.
 */
package com.talvevia.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Hands the current mode, chosen set and SLA to onSave in one call.
@Composable
internal fun AnimatedVisibilityScope.SaveRoutingButton(
    mode: MutableState<String>,
    chosen: MutableState<Set<Int>>,
    sla: MutableState<Int?>,
    onSave: (String, Set<Int>, Int?, () -> Unit) -> Unit,
    valid: Boolean,
    busy: Boolean
) {
    PrimaryButton(
        "Save routing",
        {
            // The states are read when the button is tapped, not when it is composed, so the
            // latest selections are saved. The trailing empty lambda fills onSave's fourth,
            // callback argument.
            onSave(
                mode.value,
                chosen.value,
                sla.value
            ) {}
        },
        Modifier.fillMaxWidth().padding(top = 14.dp).testTag("routing_save"),
        valid,
        busy
    )
}
