/*
 * Lets the user decide, for each column of a connected spreadsheet, whether it becomes a lead
 * field, a kept detail, a custom column, or is skipped. MapColumnsScreen reads the project, the
 * connection, the preview and the current mapping from AppViewModel. It shows a spinner until a
 * preview exists, then hands everything to MappingEditor. MappingEditor draws a summary card and
 * one ColumnRow per preview column. A pick in a row's dropdown goes through MappingLogic.assign to
 * build a new Mapping, which reaches onChange and is stored back into vm.mapping. Saving is
 * allowed only once MappingLogic.isValid accepts that mapping and a preview is loaded.
 */
package com.talvevia.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.CustomColumn
import com.talvevia.app.data.MapTarget
import com.talvevia.app.data.Mapping
import com.talvevia.app.data.MappingLogic
import com.talvevia.app.data.Preview
import com.talvevia.app.data.SheetColumn

/**
 * Pill that shows whether one contact field is mapped. Its background and text colours animate
 * over 220 ms, from Surface/Muted when unselected to Black/White when selected.
 */
@Composable
private fun FieldChip(label: String, selected: Boolean) {
    val fieldChipBg by animateColorAsState(if (selected) Palette.Black else Palette.Surface, tween(220), label = "fieldChipBg")
    val fieldChipFg by animateColorAsState(if (selected) Palette.White else Palette.Muted, tween(220), label = "fieldChipFg")
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(fieldChipBg)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, content = {
            if (selected) {
                // The check icon and its 4 dp gap are added only when the chip is selected, so a
                // chip grows slightly wider when its field becomes mapped.
                Icon(Icons.Rounded.Check, null, Modifier.size(13.dp), tint = fieldChipFg)
                Spacer(Modifier.width(4.dp))
            }
            Text(label, color = fieldChipFg, maxLines = 1, style = MaterialTheme.typography.labelMedium)
        })
}

/**
 * Text shown in a row's pill for its current target. For a Custom target it looks up the project's
 * column by id; if no column has that id, it falls back to the plain word "Custom".
 */
private fun targetLabel(target: MapTarget, columns: List<CustomColumn>): String = when (target) {
    MapTarget.None -> "Skip"
    MapTarget.Detail -> "Keep as detail"
    is MapTarget.Field -> MappingLogic.fieldLabel(target.key)
    is MapTarget.Custom -> columns.firstOrNull { it.id == target.columnId }?.label ?: "Custom"
}

/** Maps each sheet column to a lead field, a kept detail, or a custom column. */
@Composable
fun MappingEditor(
    preview: Preview,
    mapping: Mapping,
    customColumns: List<CustomColumn>,
    autoMatched: Boolean,
    onChange: (Mapping) -> Unit,
) {
    // Maps each sheet column index to its header, so a dropdown entry can name the other column
    // that already holds that option. It is keyed by column.index, the sheet index, not by
    // position in the list.
    val headers = preview.columns.associate { it.index to it.header }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Which contact fields are mapped
        SoftCard(Modifier.fillMaxWidth(), padding = 14.dp) {
            Text("Every lead needs a name, phone or email", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip counts as selected when mapping.fields has a non-null entry for its key.
                // Only the keys "name", "phone" and "email" are checked here, in that fixed order.
                listOf("name" to "Name", "phone" to "Phone", "email" to "Email").forEach { FieldChip(it.second, mapping.fields[it.first] != null) }
            }
            Spacer(Modifier.height(8.dp))
            // The first number comes from MappingLogic.importedCount. The second is every preview
            // column, skipped ones included, so a sheet of 8 columns with 3 skipped would read "5
            // of 8" if importedCount counts non-skipped columns.
            Text(
                "${MappingLogic.importedCount(mapping)} of ${preview.columns.size} columns will be imported",
                color = Palette.Muted, style = MaterialTheme.typography.bodySmall
            )
        }

        // The hint appears only when the caller reports an automatic match and the preview carries
        // a suggestion. MapColumnsScreen always passes false for autoMatched, so this hint never
        // shows on that screen.
        if (autoMatched && preview.suggested != null) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(ButtonShape)
                    .background(Palette.Surface)
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Rounded.AutoAwesome, null, Modifier.size(20.dp), tint = Palette.Black)
                Spacer(Modifier.width(10.dp))
                Text(
                    "We matched your columns automatically. Check them and change anything that's off.",
                    color = Palette.Muted, style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // Column list
        SectionLabel("Your sheet")
        SoftCard(Modifier.fillMaxWidth(), padding = 4.dp) {
            // `index` is the list position and is used only to place dividers. Mapping changes use
            // column.index, the sheet's own column index, passed to MappingLogic.assign together
            // with the current mapping.
            preview.columns.forEachIndexed { index, column ->
                ColumnRow(column, mapping, customColumns, headers) { target -> onChange(MappingLogic.assign(mapping, column.index, target)) }
                // A divider goes between rows but never after the last one. A single-column sheet
                // has lastIndex 0, so it gets no divider.
                if (index < preview.columns.lastIndex) HorizontalDivider(color = Palette.Line, modifier = Modifier.padding(horizontal = 12.dp))
            }
        }

        Text(
            "Columns set to Skip aren't imported. Your sheet is only ever read, never changed.",
            modifier = Modifier.padding(horizontal = 4.dp), color = Palette.Faint, style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun ColumnRow(
    column: SheetColumn,
    mapping: Mapping,
    customColumns: List<CustomColumn>,
    headers: Map<Int, String>,
    onPick: (MapTarget) -> Unit,
) {
    // Each row keeps its own open/closed menu state, so opening one row's menu leaves the others
    // closed.
    var open by remember { mutableStateOf(false) }
    // The target is worked out again from the mapping on every recomposition. A None target makes
    // the pill grey instead of black.
    val target = MappingLogic.targetOf(mapping, column.index)
    val skipped = target == MapTarget.None

    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(column.header, style = MaterialTheme.typography.bodyLarge, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(column.samples.firstOrNull() ?: "No data yet", color = Palette.Faint, style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        Spacer(Modifier.width(10.dp))
        Box {
            // Tapping the pill opens the menu. Its width stays between 92 and 140 dp and a long
            // label is ellipsized. The test tag carries the sheet column index.
            Row(
                Modifier
                    .widthIn(92.dp, 140.dp)
                    .clip(CircleShape)
                    .background(if (skipped) Palette.Surface else Palette.Black)
                    .bounceClick { open = true }
                    .padding(start = 12.dp, top = 8.dp, end = 6.dp, bottom = 8.dp).testTag("map_col_${column.index}"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(targetLabel(target, customColumns), Modifier.weight(1f, fill = false), color = if (skipped) Palette.Muted else Palette.White, style = MaterialTheme.typography.labelMedium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Icon(Icons.Rounded.KeyboardArrowDown, null, Modifier.size(18.dp), tint = if (skipped) Palette.Muted else Palette.White)
            }

            // The menu is anchored to the surrounding Box, so it drops down from this row's pill.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }, modifier = Modifier.background(Palette.White).widthIn(min = 220.dp)) {
                @Composable
                fun Entry(label: String, option: MapTarget) {
                    val current = target == option
                    // usedBy gives the index of the column that already holds this option. takeIf
                    // drops it when that column is this row, so a row never warns about itself.
                    val owner = MappingLogic.usedBy(mapping, option)?.takeIf { it != column.index }
                    DropdownMenuItem(
                        modifier = Modifier.testTag("map_option_${label}"), text = {
                            Column {
                                Text(label, style = MaterialTheme.typography.bodyLarge, overflow = TextOverflow.Ellipsis, maxLines = 1)
                                // The note names the other column by header. If there is no header
                                // for that index it uses a 1-based number, so owner index 2 reads
                                // "column 3".
                                if (owner != null) Text(
                                    "now used by “${headers[owner] ?: "column ${owner + 1}"}”",
                                    color = Palette.Faint, style = MaterialTheme.typography.bodySmall, maxLines = 1
                                )
                            }
                        },
                        onClick = { onPick(option); open = false },
                        trailingIcon = { if (current) Icon(Icons.Rounded.Check, null, Modifier.size(18.dp), tint = Palette.Black) })
                }

                // Menu order: Skip, then the lead fields from Mapping.FIELD_KEYS with "Keep as
                // detail" after them, then the project's custom columns.
                Entry("Skip this column", MapTarget.None)
                HorizontalDivider(color = Palette.Line)
                MenuHeader("Lead fields")
                // Each FIELD_KEYS pair is split into a field key, used for the target, and a
                // label, used for display.
                Mapping.FIELD_KEYS.forEach { (key, label) -> Entry(label, MapTarget.Field(key)) }
                Entry("Keep as detail", MapTarget.Detail)
                HorizontalDivider(color = Palette.Line)
                MenuHeader("Your custom columns")
                // With no custom columns, a plain hint takes the place of the entries, so this
                // section is never left empty.
                if (customColumns.isEmpty()) {
                    Text(
                        "None yet. Add them in project settings.", modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Palette.Faint, style = MaterialTheme.typography.bodySmall
                    )
                } else customColumns.forEach { cc -> Entry(cc.label, MapTarget.Custom(cc.id)) }
            }
        }
    }
}

/**
 * Upper-case, faint section title inside the dropdown menu.
 */
@Composable
private fun MenuHeader(s: String) =
    Text(
        s.uppercase(), Modifier.padding(start = 16.dp, top = 10.dp, bottom = 2.dp), color = Palette.Faint, style = MaterialTheme.typography.labelMedium
    )

@Composable
fun MapColumnsScreen(vm: AppViewModel, projectId: Int, connectionId: Int) {
    // The system back gesture calls vm.pop, just like the close button.
    BackHandler { vm.pop() }
    // Both lookups may return null. The code below uses safe calls and an empty-list fallback so
    // the screen still draws.
    val project = vm.project(projectId)
    val connection = vm.connection(connectionId)

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(
            Modifier.padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton({ vm.pop() }) {
                Icon(
                    Icons.Rounded.Close, contentDescription = "Close", modifier = Modifier.size(24.dp), tint = Palette.Black
                )
            }
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            Text("Map columns", style = MaterialTheme.typography.headlineMedium)
            // Joins only the parts that are not null with " · ". If both are null the subtitle is
            // an empty string.
            Text(
                listOfNotNull(connection?.spreadsheetName, connection?.tab).joinToString(" · "),
                color = Palette.Muted,
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text("Changes apply to leads that arrive from now on.", color = Palette.Faint, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(12.dp))

        // The weight makes this scrolling middle take up all remaining height, which keeps the
        // save button fixed at the bottom.
        Column(
            Modifier
                .weight(1f, fill = true)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp)
        ) {
            val preview = vm.preview
            // A null preview is treated as still loading and shows a spinner. Once it arrives, the
            // editor gets the project's custom columns (empty if the project is missing) and
            // autoMatched = false. Every change is written straight into vm.mapping, which
            // triggers a redraw.
            if (preview == null) {
                Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Palette.Black, strokeWidth = 2.dp)
                }
            } else MappingEditor(preview, vm.mapping, project?.columns ?: emptyList(), false) { vm.mapping = it }
            Spacer(Modifier.height(12.dp))
        }

        Box(Modifier.padding(12.dp)) {
            // The button stays disabled until the mapping passes MappingLogic.isValid and a
            // preview has loaded. Its spinner follows vm.connecting.
            PrimaryButton(
                "Save columns",
                { vm.saveMapping(connectionId) },
                modifier = Modifier.fillMaxWidth().testTag("save_mapping"),
                enabled = MappingLogic.isValid(vm.mapping) && vm.preview != null,
                loading = vm.connecting
            )
        }
    }
}
