/*
 * A two-factor sign-in step that collects either an authenticator code or an eight-character
 * backup code and passes the chosen value to onSubmit. The caller owns busy and error, while the
 * screen keeps the typed text and the current mode in saveable state. In authenticator mode the
 * code is sent as soon as six characters arrive. In backup mode it is sent only from the
 * keyboard's Done action or the Sign in button, and only after backupCodeOrNull accepts it. Every
 * send goes through the local submit guard, and switching modes clears both inputs and calls
 * onMessagesCleared.
 */
package com.talvevia.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Normalize a typed backup code to the `xxxx-xxxx` shape, or null if it
 * isn't plausible. Keeps only letters and digits, lowercases.
 */
fun backupCodeOrNull(input: String): String? {
    // Spaces, dashes and other separators are dropped before counting, so "AB12 cd34" becomes
    // "ab12cd34". Char.isLetterOrDigit is Unicode-aware, so letters outside ASCII also count.
    val raw = input.filter { it.isLetterOrDigit() }.lowercase()
    // The cleaned text must be exactly eight characters: "ab12-cd3" leaves seven and yields null,
    // and nine characters also yield null.
    if (raw.length != 8) return null
    // Splits after the fourth character, so "ab12cd34" becomes "ab12-cd34".
    return raw.take(4) + "-" + raw.drop(4)
}

/**
 * Two-factor step. Collects the 6-digit authenticator code (or a backup code)
 * and hands it to [onSubmit].
 */
@Composable
fun TwoFactorScreen(
    busy: Boolean,
    error: String?,
    onSubmit: (code: String) -> Unit,
    onBack: () -> Unit,
    onMessagesCleared: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps these three values across configuration changes, and the error effect
    // below resets this one.
    var code by rememberSaveable { mutableStateOf("") }
    // Selects which input, heading, badge and button are shown, and is the key of the focus
    // effect.
    var useBackup by rememberSaveable { mutableStateOf(false) }
    // Holds the raw backup text, which the field caps at twelve characters; it is normalised only
    // when read.
    var backup by rememberSaveable { mutableStateOf("") }
    val focus = LocalFocusManager.current
    // Passed to OtpInput as its requester so the focus effect can target that field.
    val otpFocus = remember { FocusRequester() }

    // Focus the authenticator-code field after a short settle whenever it is shown.
    LaunchedEffect(useBackup) {
        // The effect restarts whenever useBackup changes. Switching to backup mode cancels any
        // pending wait, and switching back schedules focus again.
        if (useBackup) return@LaunchedEffect
        // Waits 320 ms before asking for focus.
        delay(320)
        // requestFocus throws if the requester is not yet attached to a field, so failures are
        // swallowed rather than crashing the screen.
        runCatching { otpFocus.requestFocus() }
    }

    // Clear a stale code once the ViewModel surfaces an error (the shake itself is
    // driven by ShakeOnChange on `error`).
    LaunchedEffect(error) { if (error != null) code = "" }

    // Hardware back goes through the same path as the back arrow.
    BackHandler { onBack() }

    fun submit(value: String) {
        // Drops any send while a check is in flight; this also covers the backup field's Done
        // action, which stays active while busy.
        if (busy) return
        // Focus is cleared, dismissing the keyboard, before the callback runs.
        focus.clearFocus()
        onSubmit(value)
    }

    // The inset paddings keep content clear of the system bars and above the on-screen keyboard.
    Column(
        modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        // Top bar with a back arrow.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Uses the same onBack as the BackHandler, so both exits behave alike.
            IconButton(
                onClick = onBack,
                modifier = Modifier.testTag("two_factor_back"),
            ) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back") }
        }

        // Scrolling lets the content stay reachable when imePadding shrinks the available height.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(20.dp))
            // The icon follows the mode, matching the heading below.
            Badge(if (useBackup) Icons.Rounded.Key else Icons.Rounded.Shield)

            if (!useBackup) {
                Heading(
                    "2-step sign-in",
                    "Open your authenticator app and type the 6-digit code for TalveVia.",
                )
                // Shake the row on any server error.
                ShakeOnChange(key = error) {
                    // There is no submit button in this mode. Reaching exactly six characters
                    // sends the code, and an error response then empties it through the error
                    // effect.
                    OtpInput(
                        value = code,
                        onValueChange = {
                            code = it
                            if (it.length == 6) submit(it)
                        },
                        modifier = Modifier.testTag("two_factor_code"),
                        requester = otpFocus,
                        error = error != null,
                        enabled = !busy,
                    )
                }
            } else {
                Heading(
                    "Use a backup code",
                    "Type one of the backup codes you saved when you turned on 2-step sign-in. Each works once.",
                )
                // The twelve-character cap leaves room for separators around the eight significant
                // characters, while backupCodeOrNull still decides validity.
                SoftField(
                    value = backup,
                    onValueChange = { backup = it.take(12) },
                    label = "xxxx-xxxx",
                    modifier = Modifier.testTag("two_factor_backup"),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { backupCodeOrNull(backup)?.let { submit(it) } },
                    ),
                    leadingIcon = { Icon(Icons.Rounded.Key, contentDescription = null) },
                )
            }

            // One error banner serves both modes.
            AuthBanner(error, null, modifier = Modifier.padding(top = 14.dp))

            Spacer(Modifier.height(20.dp))

            // Only backup mode has a button. Its enabled state re-runs backupCodeOrNull on every
            // recomposition, so it turns on only when the text normalises.
            if (useBackup) {
                PrimaryButton(
                    text = "Sign in",
                    onClick = { backupCodeOrNull(backup)?.let { submit(it) } },
                    enabled = backupCodeOrNull(backup) != null,
                    loading = busy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("two_factor_submit"),
                )
            } else if (busy) {
                // Visible progress while the code is checked.
                Text("Checking\u2026", color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
            }

            // Switches between the authenticator code and a backup code.
            TextButton(onClick = {
                useBackup = !useBackup
                code = ""
                backup = ""
                onMessagesCleared()
            }, modifier = Modifier.testTag("two_factor_switch")) {
                // The label names the mode the button switches to. Both inputs are emptied on each
                // switch, so a partial code never carries across.
                Text(
                    if (useBackup) "Use the app code instead" else "Lost your phone? Use a backup code",
                    color = Palette.black,
                    style = MaterialTheme.typography.labelLarge,
                )
            }

            // Where to turn 2FA on and off.
            Text(
                "2-step sign-in is turned on and off in the TalveVia web app, under Settings.",
                color = Palette.faint,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}
