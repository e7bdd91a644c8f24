/*
 * Renders the body of one sheet entry in a picker list: an icon, the sheet name and a check badge
 * when the entry is selected. Only the selected entry grows a worksheet section built from
 * view-model state: a chip row over `vm.tabs` and a status area below it. The status area shows a
 * progress bar, a hint when nothing is chosen, or a preview summary with column headers. Chip taps
 * go through `ToggleTabAction`, and the section reads back `selectedTabs`, `preview`,
 * `previewLoading` and `activeTab`.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.GridOn
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.SheetFile

@Composable
internal fun ColumnScope.PickSheetItemContent(
  selected: Boolean,
  vm: AppViewModel,
  sheet: SheetFile,
) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
          modifier = Modifier.size(38.dp).clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFE3F6EA)),
          contentAlignment = Alignment.Center,
        ) {
          Icon(Icons.Rounded.GridOn, null, Modifier.size(20.dp), tint = Color(0xFF1B7F45))
        }
        Spacer(Modifier.width(12.dp))
        // The weight lets the name take all width left after the icon, so the check badge stays at
        // the far right and long names wrap to two lines before ellipsizing.
        Text(
          sheet.name,
          Modifier.weight(1f),
          style = MaterialTheme.typography.titleMedium,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis,
        )
        if (selected)
          Box(
            modifier = Modifier.size(26.dp).clip(CircleShape).background(Palette.black),
            contentAlignment = Alignment.Center,
          ) {
            Icon(Icons.Rounded.Check, null, Modifier.size(16.dp), tint = Palette.white)
          }
      }
      // `vm.tabs` is not tied to `sheet`, so the section is gated on `selected`; otherwise every
      // entry would show the tabs of whichever sheet is selected.
      if (selected && vm.tabs.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        Text(
          if (vm.tabs.size > 1) "Worksheets (tap to choose one or more)" else "Worksheet",
          color = Palette.faint,
          style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(6.dp))
        // Fetched once per composition and shared by the chips and the empty-selection hint below,
        // so both see the same set.
        val connected = vm.connectedTabs(sheet.id)
        Row(
          Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // Each chip is flagged as chosen or already connected, and every tap toggles its worksheet.
          vm.tabs.forEach { tab ->
            WorksheetChip(tab, tab in vm.selectedTabs, tab in connected, ToggleTabAction(vm, tab))
          }
        }
        Spacer(Modifier.height(10.dp))
        // The branches are checked in order: loading wins even when tabs are chosen, and the
        // preview shows only when something is selected and not loading.
        when {
          vm.previewLoading ->
            LinearProgressIndicator(
              Modifier.fillMaxWidth(),
              color = Palette.black,
              trackColor = Palette.line,
            )
          vm.selectedTabs.isEmpty() ->
            Text(
              if (connected.size == vm.tabs.size)
                "Every worksheet of this sheet is already connected to this project."
              else "Choose at least one worksheet.",
              color = Palette.muted,
              style = MaterialTheme.typography.bodySmall,
            )
          else -> {
            // Copied to a local so the null check smart-casts; if no preview exists yet, this
            // branch draws nothing.
            val p = vm.preview
            if (p != null) {
            // With 3 tabs chosen, active tab "Q1", 120 rows and 5 columns this reads "3 worksheets
            // chosen · Q1: 120 rows · 5 columns"; with a single tab the count prefix is dropped.
            Text(
              "${if (vm.selectedTabs.size > 1) "${vm.selectedTabs.size} worksheets chosen · " else ""}${vm.activeTab}: ${p.rowCount} rows · ${p.columns.size} columns",
              color = Palette.muted,
              style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(6.dp))
            Row(
              Modifier.horizontalScroll(rememberScrollState()),
              horizontalArrangement = Arrangement.spacedBy(6.dp),
              verticalAlignment = Alignment.Top,
            ) {
              // At most eight column headers, then a count of the remaining ones
              p.columns.take(8).forEach { col ->
                Text(
                  col.header,
                  modifier =
                    Modifier.clip(CircleShape).background(Palette.surface)
                      .padding(horizontal = 10.dp, vertical = 4.dp),
                  color = Palette.muted,
                  style = MaterialTheme.typography.labelMedium,
                  maxLines = 1,
                )
              }
              // For 11 columns, 8 header pills are drawn and then "+3".
              if (p.columns.size > 8)
                Text(
                  "+${p.columns.size - 8}",
                  Modifier.padding(top = 4.dp),
                  color = Palette.faint,
                  style = MaterialTheme.typography.labelMedium,
                )
            }
            }
          }
        }
      }
}
