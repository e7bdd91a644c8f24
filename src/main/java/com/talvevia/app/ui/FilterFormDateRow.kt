/*
 * Builds the date filter row, with one pill per preset and one Custom pill. Preset pills write
 * straight into the draft. The Custom pill only sets pickRange to true, so the custom dates reach
 * the draft through whatever handles that flag.
 */
@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package com.talvevia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.DatePreset
import com.talvevia.app.data.LeadFilters

/** Pill row for the date presets; Custom opens the range picker. */
@Composable
internal fun FilterFormDateRow(
    draft: MutableState<LeadFilters>,
    pickRange: MutableState<Boolean>
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Custom is taken out here and drawn last, so it shows once, after the presets, whatever
        // its place in DatePreset.entries.
        for (preset in DatePreset.entries.filter { it != DatePreset.Custom }) {
            // Choosing a preset clears fromDay and toDay, so an earlier custom range is not kept
            // in the draft.
            Pill(
                preset.label,
                draft.value.date == preset,
                onClick = remember(preset) { { draft.value = draft.value.copy(date = preset, fromDay = null, toDay = null) } },
                modifier = Modifier.testTag("date_${preset.name}")
            )
        }
        // Once Custom is active, the pill shows the draft's dateLabel() instead of the fixed
        // prompt.
        Pill(
            if (draft.value.date == DatePreset.Custom) draft.value.dateLabel() else "Custom range…",
            draft.value.date == DatePreset.Custom,
            onClick = remember { { pickRange.value = true } },
            modifier = Modifier.testTag("date_Custom")
        )
    }
}
