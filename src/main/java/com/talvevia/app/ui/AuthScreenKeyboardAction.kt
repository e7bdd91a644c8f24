package com.talvevia.app.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

/** Keyboard action of the auth form fields. */
class AuthScreenKeyboardAction(
    val focusManager: FocusManager,
    val onSignIn: (String, String) -> Unit,
    val onSignUp: (String, String, String, String) -> Unit,
    val email: MutableState<String>,
    val password: MutableState<String>,
    val name: MutableState<String>,
    val confirm: MutableState<String>,
    val registering: Boolean,
    val emailError: MutableState<String?>,
    val passwordError: MutableState<String?>,
    val confirmError: MutableState<String?>,
) : (KeyboardActionScope) -> Unit {

    /**
     * The field states themselves are passed rather than their values, so the action reads what is
     * typed when the key is pressed and can set the error states.
     */
    override fun invoke(scope: KeyboardActionScope) =
        authScreenFieldAction(focusManager, onSignIn, onSignUp, email, password, name, confirm, registering, emailError, passwordError, confirmError, scope)
}
