/*
 * Builds the item lambda for a lazy sheet list, where each index must lie within items and selects
 * a sheet shown in a full-width card tagged by its name; tapping the card calls pickSheet.
 */
package com.talvevia.app.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.talvevia.app.AppViewModel
import com.talvevia.app.data.SheetFile

/** One card per sheet in the sheet list; tapping the card picks that sheet. */
internal fun pickSheetItem(
    items: List<SheetFile>,
    vm: AppViewModel
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        val sheet = items[index]
        val selected = vm.selectedSheet?.id == sheet.id
        val modifier = Modifier.fillMaxWidth().animateContentSize().testTag("sheet_${sheet.name}")
        SoftCard(
            modifier,
            onClick = { vm.pickSheet(sheet) },
            padding = 12.dp,
        ) {
                // Selected means the sheet's id matches vm.selectedSheet, so with nothing selected
                // it is false.
                PickSheetItemContent(selected, vm, sheet)
        }
}
