package com.talvevia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Holds the reset flow's states for the OTP field to read and write; busy and error are plain
 * values fixed when the instance is built.
 */
private class OtpInputContent(
    private val codeState: androidx.compose.runtime.MutableState<String>,
    private val busy: Boolean,
    private val focus: androidx.compose.ui.focus.FocusManager,
    private val onVerify: (String, String, (String) -> Unit) -> Unit,
    private val emailState: androidx.compose.runtime.MutableState<String>,
    private val tokenState: androidx.compose.runtime.MutableState<String>,
    private val stepState: androidx.compose.runtime.MutableState<ResetStep>,
    private val submittedState: androidx.compose.runtime.MutableState<Boolean>,
    private val onMessagesCleared: () -> Unit,
    private val error: String?,
    private val otpFocus: androidx.compose.ui.focus.FocusRequester,
    private val noticeState: androidx.compose.runtime.MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Fields are copied into locals so the edit callback captures these values rather than the
        // whole instance.
        val codeState = codeState
        // Reading the state during composition makes the field recompose whenever the stored code
        // changes.
        val code = codeState.value
        val busy = busy
        val focus = focus
        val onVerify = onVerify
        val emailState = emailState
        val tokenState = tokenState
        val stepState = stepState
        val onMessagesCleared = onMessagesCleared
        val submittedState = submittedState
        val noticeState = noticeState
        // Input is disabled while busy; the error only toggles the field's error styling.
        OtpInput(
            code = code,
            // Every edit stores the code and immediately attempts verification.
            onCodeChanged = { newCode ->
                codeState.value = newCode
                verify(
                    busy = busy,
                    focus = focus,
                    onVerify = onVerify,
                    emailState = emailState,
                    tokenState = tokenState,
                    onMessagesCleared = onMessagesCleared,
                    stepState = stepState,
                    submittedState = submittedState,
                    noticeState = noticeState,
                    newCode = newCode,
                )
            },
            modifier = Modifier.testTag("reset_otp"),
            hasError = error != null,
            enabled = !busy,
            focusRequester = otpFocus,
        )
    }
}
