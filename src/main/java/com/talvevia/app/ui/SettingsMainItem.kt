package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.talvevia.app.data.Me

/**
 * Account group of the settings overview: a row that opens the account page,
 * then the sign-out row.
 */
@Composable
internal fun LazyItemScope.SettingsMainItem(
    open: (SettingsPage) -> Unit,
    me: Me,
    onSignOut: () -> Unit
) {
    SettingsGroup(Modifier.appear(4)) {
        // The click lambda is remembered and rebuilt only when open changes, so the
        // row gets the same instance across recompositions.
        val onClick = remember(open) { { open(SettingsPage.Account) } }
        SettingsRow(
            Icons.Rounded.Person,
            "Account",
            "Workspace, sign out, delete account",
            onClick,
            keyTag = "section_account",
            tile = Tile.Grey,
        )
        RowDivider()
        // The sign-out row shows the signed-in user's email as its subtitle.
        SettingsRow(
            Icons.AutoMirrored.Rounded.Logout,
            "Sign out",
            me.user.email,
            onSignOut,
            keyTag = "sign_out",
            tile = Tile.Red,
            trailing = null,
        )
    }
}
