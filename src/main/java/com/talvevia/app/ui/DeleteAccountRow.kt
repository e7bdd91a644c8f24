package com.talvevia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.runtime.Composable
import com.talvevia.app.data.Me

/** Delete-account row; the subtitle also mentions the owned workspace when the user owns one. */
@Composable
internal fun ColumnScope.DeleteAccountRow(
    me: Me,
    onDelete: () -> Unit
) {
    SettingsRow(
        icon = Icons.Rounded.DeleteOutline,
        title = "Delete account",
        subtitle = "Permanently erases your account" +
            when {
                // Owning any workspace or me.user.isOwner adds the same clause, so the order
                // of these checks only decides which one is evaluated first.
                me.workspaces.any { it.role == "owner" } -> " and the workspace you own"
                me.user.isOwner -> " and the workspace you own"
                else -> ""
            },
        onClick = onDelete,
        danger = true,
        keyTag = "delete_account"
    )
}
