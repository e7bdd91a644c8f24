/*
 * Lays out one selectable pill per SLA choice in a flow row, and binds every pill to the same
 * nullable SLA state.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvevia.app.data.SalesLogic

// One pill per SLA choice; tapping a pill makes it the selected SLA.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.SlaPills(sla: MutableState<Int?>) {
    // A null choice gets the test tag "sla_0". Each pill whose value equals the state is drawn as
    // selected.
    SalesLogic.SLA_CHOICES.forEach { v ->
        Pill(
            SalesLogic.slaLabel(v), sla.value == v,
            { sla.value = v }, Modifier.testTag("sla_${v ?: 0}")
        )
    }
}
