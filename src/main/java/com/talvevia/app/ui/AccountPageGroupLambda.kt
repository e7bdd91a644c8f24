package com.talvevia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ExitToApp
import androidx.compose.material.icons.rounded.AddBusiness
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.runtime.Composer
import com.talvevia.app.data.Me
import kotlin.Function3

/** Workspace rows of the account page; a divider separates each shown row from the one before. */
internal class AccountPageGroupLambda(
    private val canSwitch: Boolean,
    private val me: Me,
    private val onSwitch: () -> Unit,
    private val canCreate: Boolean,
    private val onCreate: () -> Unit,
    private val canLeave: Boolean,
    private val onLeave: () -> Unit
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        // With all three flags false the group draws nothing. The subtitle counts every entry in
        // me.workspaces, so three entries read "You belong to 3 workspaces".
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
            // A divider goes above this row only when the switch row was drawn, so the group never
            // starts with a divider.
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
            // A divider is drawn only if a row above was shown; with canSwitch and canCreate both
            // false, the leave row comes first without one.
            if (canSwitch || canCreate) {
                RowDivider()
            }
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
}
