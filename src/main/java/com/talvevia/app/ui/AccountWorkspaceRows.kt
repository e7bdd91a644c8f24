/*
 * Shows up to three workspace actions in a column, each only when its flag is true. A divider is
 * placed only between two rows that are both shown, so none sits above the first row or below the
 * last.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ExitToApp
import androidx.compose.material.icons.rounded.AddBusiness
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.runtime.Composable
import com.talvevia.app.data.Me

/** Workspace rows of the account page; a divider separates each shown row from the one before. */
@Composable
internal fun ColumnScope.AccountWorkspaceRows(
    canSwitch: Boolean,
    me: Me,
    onSwitch: () -> Unit,
    canCreate: Boolean,
    onCreate: () -> Unit,
    canLeave: Boolean,
    onLeave: () -> Unit
) {
    // The subtitle counts every entry in me.workspaces, so two entries read as belonging to 2
    // workspaces.
    if (canSwitch) {
        SettingsRow(
            icon = Icons.Rounded.SwapHoriz,
            title = "Switch workspace",
            subtitle = "You belong to ${me.workspaces.size} workspaces",
            onClick = onSwitch,
            keyTag = "switch_workspace",
            tile = Tile.Blue
        )
    }
    if (canCreate) {
        // A divider goes here only when the switch row was drawn above.
        if (canSwitch) {
            RowDivider()
        }
        SettingsRow(
            icon = Icons.Rounded.AddBusiness,
            title = "Start my own workspace",
            subtitle = "Your own projects, leads and plan",
            onClick = onCreate,
            keyTag = "create_own_workspace",
            tile = Tile.Green
        )
    }
    if (canLeave) {
        // If only canLeave is true, the leave row comes first and gets no divider.
        if (canSwitch || canCreate) {
            RowDivider()
        }
        // Flagged as danger and, unlike the rows above, given no tile.
        SettingsRow(
            icon = Icons.AutoMirrored.Rounded.ExitToApp,
            title = "Leave ${me.workspaceLabel}",
            subtitle = "Your leads here become unassigned",
            onClick = onLeave,
            danger = true,
            keyTag = "leave_workspace"
        )
    }
}
