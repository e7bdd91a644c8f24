@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package com.talvevia.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvevia.app.data.VisitForm
import com.talvevia.app.data.VisitLogic

// Picks the visit kind from [VisitLogic.kindsFor]. When the kind changes, the duration adjusts
// only if it still equals the default for the previous kind.
@Composable
internal fun FlowRowScope.PlanKindPills(
    initial: VisitForm,
    industry: String,
    kindState: MutableState<String>,
    minutesState: MutableState<Int>,
) {
    val kind = initial.kind
    // Remembered per industry and initial kind, so recomposition reuses the list.
    val kinds = remember(industry, kind) {
        VisitLogic.kindsFor(industry, initial.kind)
    }
    for ((id, label) in kinds) {
        Pill(label, kindState.value == id, {
            // If minutes still equal minutesFor(current kind), they switch to minutesFor(id);
            // a value the user changed stays. Tapping the already selected pill changes
            // nothing.
            if (kindState.value != id && minutesState.value == VisitLogic.minutesFor(kindState.value)) minutesState.value = VisitLogic.minutesFor(id)
            kindState.value = id
        }, modifier = Modifier.testTag("visit_kind_$id"))
    }
}
