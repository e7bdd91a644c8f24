/*
 * Adds one pill per source to an enclosing flow row. Each click toggles that source in the draft's
 * sources through toggleSource, so several sources can be active at once.
 */
@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package com.talvevia.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvevia.app.data.LeadFilters

/** “Source · count” pills; multi-select. */
@Composable
internal fun FlowRowScope.FilterFormSourceRow(
    sources: List<Pair<String, Int>>,
    draft: MutableState<LeadFilters>
) {
    for (pair in sources) {
        // The first item of the pair is the source key and the second is its count. The key, not
        // the shown label, is matched against draft.value.sources and used in the test tag.
        val source = pair.component1()
        val count = pair.component2()
        Pill(
            LeadFilters.sourceLabel(source) + " · " + count,
            source in draft.value.sources,
            onClick = remember(source) { { draft.value = draft.value.toggleSource(source) } },
            modifier = Modifier.testTag("source_$source")
        )
    }
}
