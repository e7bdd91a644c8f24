package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.talvevia.app.data.Access
import com.talvevia.app.data.Me
import kotlin.Function1

/** Builds the settings list content from the captured state via [settingsListContent]. */
internal class SettingsListContentLambda(
    private val isOwnerView: Boolean,
    private val me: Me,
    private val onOpen: (SettingsPage) -> Unit,
    private val onSwitch: () -> Unit,
    private val access: Access,
    private val canSwitch: Boolean,
    private val label: String,
    private val canLeave: Boolean,
    private val onLeave: () -> Unit,
    private val email: String,
    private val onDelete: () -> Unit,
    private val onSignOut: () -> Unit
) : Function1<LazyListScope, Unit> {
    /**
     * The scope goes last, after the twelve captured values, in the order settingsListContent
     * takes them; nothing here reads from the scope itself.
     */
    override fun invoke(scope: LazyListScope) {
        settingsListContent(
            isOwnerView,
            me,
            onOpen,
            onSwitch,
            access,
            canSwitch,
            label,
            canLeave,
            onLeave,
            email,
            onDelete,
            onSignOut,
            scope
        )
    }
}
