package com.talvevia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Person
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import com.talvevia.app.data.Me

/**
 * Account group of the settings overview: a row that opens the account page,
 * then the sign-out row.
 */
internal class SettingsMainItem(
    private val open: (SettingsPage) -> Unit,
    private val me: Me,
    private val onSignOut: () -> Unit
) : (LazyItemScope, Composer, Int) -> Unit {
    /**
     * Draws the account group. The changed bits from the caller decide whether this call can be
     * skipped.
     */
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // When the flags show no input change and the composer allows skipping, the earlier output
        // is kept as it is.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // A trace section opens only while a trace is running. The matching end at the bottom
        // closes it.
        if (isTraceInProgress()) {
            traceEventStart(
                -1021211075,
                changed,
                -1,
                "com.talvevia.app.ui.SettingsMain.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:268)"
            )
        }
        SettingsGroup(Modifier.appear(4), rememberComposableLambda(
            -1304132355,
            true,
            object : (ColumnScope, Composer, Int) -> Unit {
                override fun invoke(groupScope: ColumnScope, composer: Composer, changed: Int) {
                    if ((changed and 0x11) == 16 && composer.skipping) {
                        composer.skipToGroupEnd()
                        return
                    }
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -1304132355,
                            changed,
                            -1,
                            "com.talvevia.app.ui.SettingsMain.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:269)"
                        )
                    }
                    // The click lambda is remembered and rebuilt only when open changes, so the
                    // row gets the same instance across recompositions. The replace group brackets
                    // that remembered slot.
                    composer.startReplaceGroup(1554059471)
                    val openChanged = composer.changed(open)
                    var onOpenAccount = composer.rememberedValue()
                    if (openChanged || onOpenAccount == Composer.Empty) {
                        onOpenAccount = {
                            open(SettingsPage.Account)
                        }
                        composer.updateRememberedValue(onOpenAccount)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val onClick = onOpenAccount as () -> Unit
                    composer.endReplaceGroup()
                    SettingsRow(
                        Icons.Rounded.Person,
                        "Account",
                        "Workspace, sign out, delete account",
                        onClick,
                        null,
                        false,
                        "section_account",
                        Tile.Grey,
                        null,
                        composer,
                        14156208,
                        304
                    )
                    RowDivider(composer, 0)
                    val icon = Icons.AutoMirrored.Rounded.Logout
                    // The sign-out row shows the signed-in user's email as its subtitle.
                    val sub = me.user.email
                    val tone = Tile.Red
                    SettingsRow(
                        icon,
                        "Sign out",
                        sub,
                        onSignOut,
                        null,
                        false,
                        "sign_out",
                        tone,
                        `ComposableSingletons$SettingsScreenKt`.INSTANCE.`getLambda_7$app_fullRelease`(),
                        composer,
                        114819120,
                        48
                    )
                    // Closes the trace section opened at the top of this inner body.
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                }
            },
            composer,
            54
        ), composer, 48, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
