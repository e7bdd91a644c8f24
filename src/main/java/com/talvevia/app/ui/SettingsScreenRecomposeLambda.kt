package com.talvevia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.talvevia.app.data.Me
import kotlin.Function2

/** Passes the captured settings screen arguments, with the composer, on to [settingsScreenRecompose]. */
internal class SettingsScreenRecomposeLambda(
    private val me: Me,
    private val label: String,
    private val onOpen: (SettingsPage) -> Unit,
    private val onAccount: () -> Unit,
    private val onProfile: () -> Unit,
    private val onHelp: () -> Unit,
    private val onNotifications: () -> Unit,
    private val onBilling: () -> Unit,
    private val onSignOut: () -> Unit,
    private val onSave: @Composable () -> Unit,
    private val onCancel: () -> Unit,
    private val onWebSignIn: @Composable () -> Unit,
    private val onCountry: @Composable () -> Unit,
    private val page: SettingsPage,
    private val onBack: () -> Unit,
    private val title: String,
    private val sectionIndex: Int,
    private val rowIndex: Int,
    private val previewItemCount: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Every captured value is passed in declaration order, with the composer and changed flags
     * last. Reordering the fields means matching the parameter order of settingsScreenRecompose.
     */
    override fun invoke(composer: Composer, changed: Int) {
        settingsScreenRecompose(
            me,
            label,
            onOpen,
            onAccount,
            onProfile,
            onHelp,
            onNotifications,
            onBilling,
            onSignOut,
            onSave,
            onCancel,
            onWebSignIn,
            onCountry,
            page,
            onBack,
            title,
            sectionIndex,
            rowIndex,
            previewItemCount,
            composer,
            changed
        )
    }
}
