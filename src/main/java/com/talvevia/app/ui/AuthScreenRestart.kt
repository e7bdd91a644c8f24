package com.talvevia.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Recomposition callback that passes the captured auth screen arguments on. */
class AuthScreenRestart(
    val busy: Boolean,
    val error: String?,
    val notice: String?,
    val onSignIn: (String, String) -> Unit,
    val onSignUp: (String, String, String, String) -> Unit,
    val onForgot: (String) -> Unit,
    val onGoogle: () -> Unit,
    val onClearMessage: () -> Unit,
    val modifier: Modifier,
    val mode: AuthMode,
    val initialEmail: String?,
    val emailSuggestions: List<String>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    /**
     * Arguments go in by position, so this order must match restartAuthScreen's parameter list;
     * the captured changed, changed1 and defaults travel with the composer and fresh flags.
     */
    override fun invoke(composer: Composer, changedFlags: Int) =
        restartAuthScreen(busy, error, notice, onSignIn, onSignUp, onForgot, onGoogle, onClearMessage, modifier, mode, initialEmail, emailSuggestions, changed, changed1, defaults, composer, changedFlags)
}
