package com.talvevia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.runtime.Composer
import com.talvevia.app.data.Me
import kotlin.Function3

/** Delete-account row; the subtitle also mentions the owned workspace when the user owns one. */
internal class AccountPageDeleteLambda(
    private val me: Me,
    private val onDelete: () -> Unit
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        SettingsRow(
            icon = Icons.Rounded.DeleteOutline,
            title = "Delete account",
            subtitle = "Permanently erases your account" +
                when {
                    // Owning any workspace or me.user.isOwner() adds the same clause, so the order
                    // of these checks only decides which one is evaluated first.
                    me.workspaces.any { it.role == "owner" } -> " and the workspace you own"
                    me.user.isOwner() -> " and the workspace you own"
                    else -> ""
                },
            onClick = onDelete,
            danger = true,
            keyTag = "delete_account"
        )
    }
}
