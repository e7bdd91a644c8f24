/*
 * Runs a four-step password reset inside one composable: the user enters an email, types a
 * six-digit code, picks a new password, then sees a confirmation. All progress sits in saveable
 * local state, and the `step` value drives both the animated page swap and the back behaviour.
 * Each network action goes out through a callback that receives a `done` continuation. The screen
 * moves forward only when the host calls `done`, while `busy` and `error` flow back in from the
 * host. The small composables below the screen draw the badges, the progress bar, the shake effect
 * and the digit boxes it uses.
 */
package com.talvevia.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MailOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.AuthForm
import com.talvevia.app.data.countdown
import com.talvevia.app.data.Validators
import kotlinx.coroutines.delay

/**
 * Password reset journey: email, one-time code, new password, then a confirmation step.
 */
@Composable
fun ForgotPasswordScreen(
    busy: Boolean,
    error: String?,
    initialEmail: String,
    onSendCode: (email: String, done: (cooldown: Int) -> Unit) -> Unit,
    onVerify: (email: String, code: String, done: (resetToken: String) -> Unit) -> Unit,
    onReset: (resetToken: String, password: String, done: () -> Unit) -> Unit,
    onMessagesCleared: () -> Unit,
    onExit: (email: String, withPassword: Boolean) -> Unit,
    modifier: Modifier = Modifier,
    startAt: ResetStep = ResetStep.Email,
) {
    // Saveable state, so the current step, the typed values and the reset token survive
    // configuration changes and process recreation. The starting step comes from `startAt` only on
    // first composition.
    var step by rememberSaveable { mutableStateOf(startAt) }
    var email by rememberSaveable { mutableStateOf(initialEmail) }
    var code by rememberSaveable { mutableStateOf("") }
    var resetToken by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    var showPassword by rememberSaveable { mutableStateOf(false) }
    var submitted by rememberSaveable { mutableStateOf(false) }
    // Seconds left before the code may be resent; it is set from the value the host passes to
    // `done` after sending a code.
    var cooldown by rememberSaveable { mutableIntStateOf(0) }
    // Info message such as the resend notice. It uses plain `remember`, so unlike the fields above
    // it is lost when the activity is recreated.
    var note by remember { mutableStateOf<String?>(null) }
    val focus = LocalFocusManager.current
    // Lets the code step pull keyboard focus into the hidden OTP field once that step appears.
    val codeFocus = remember { FocusRequester() }

    // Keyed on `cooldown > 0` rather than on `cooldown`, so each decrement inside the loop does
    // not restart the effect. Setting the cooldown from 0 to, say, 30 flips the key to true and
    // starts the loop, which ticks 30, 29, … down to 0. Leaving the code step cancels the loop,
    // and it resumes from the remaining value on return.
    LaunchedEffect(step, cooldown > 0) {
        while (step == ResetStep.Code && cooldown > 0) {
            delay(1_000)
            cooldown--
        }
    }
    // Waits 320 ms so the roughly 300 ms slide-in of the code page has settled before focusing.
    // `runCatching` absorbs the exception `requestFocus` throws if the requester is not yet
    // attached to a field.
    LaunchedEffect(step) {
        if (step == ResetStep.Code) {
            delay(320)
            runCatching { codeFocus.requestFocus() }
        }
    }
    // Clears the typed digits when a new error arrives on the code step, so the user can retype
    // straight away. Because it is keyed on the error text, a repeated identical message does not
    // clear again.
    LaunchedEffect(error) {
        if (error != null && step == ResetStep.Code) code = ""
    }

    // Every step change goes through here. It hides validation errors until the next submit, drops
    // the info note and asks the host to clear its error, so messages from one step never show on
    // the next.
    fun advance(next: ResetStep) {
        step = next
        submitted = false
        note = null
        onMessagesCleared()
    }

    fun exit(withPassword: Boolean) = onExit(email.trim(), withPassword)

    // Sets `submitted` before validating so field errors start to show; a non-empty error map from
    // `AuthForm.forgot` stops the request. On success a normal send moves to the code step, while
    // a resend (already on that step) only resets the cooldown, clears the digits and shows a
    // note.
    fun send(resend: Boolean = false) {
        focus.clearFocus()
        submitted = true
        if (AuthForm.forgot(email).isNotEmpty()) return
        onSendCode(email.trim()) { seconds ->
            cooldown = seconds
            code = ""
            if (resend) note = "A new code is on its way." else advance(ResetStep.Code)
        }
    }

    // Ignores anything short of six characters and any call while a request is in flight, which
    // prevents a second submission when the sixth digit arrives during a pending check. The token
    // from `done` is kept for the later `onReset` call.
    fun verify(full: String) {
        if (full.length != 6 || busy) return
        focus.clearFocus()
        onVerify(email.trim(), full) { token ->
            resetToken = token
            advance(ResetStep.Password)
        }
    }

    // Validates the pair with `AuthForm.newPassword` and sends only when the map is empty. On
    // success the password, confirmation and token are wiped before moving to the confirmation
    // step, so none of them stays in saved state afterwards.
    fun save() {
        focus.clearFocus()
        submitted = true
        if (AuthForm.newPassword(password, confirm).isNotEmpty()) return
        onReset(resetToken, password) {
            password = ""
            confirm = ""
            resetToken = ""
            advance(ResetStep.Done)
        }
    }

    // Shared by the top bar arrow and the system back gesture. Email and Done leave the flow; the
    // boolean tells the host whether the reset finished. The middle steps step back one page and
    // clear what was typed on the page being left.
    fun back() {
        when (step) {
            ResetStep.Email -> exit(false)
            ResetStep.Code -> {
                code = ""
                advance(ResetStep.Email)
            }
            ResetStep.Password -> {
                password = ""
                confirm = ""
                advance(ResetStep.Code)
            }
            ResetStep.Done -> exit(true)
        }
    }

    // Errors are computed only after a submit attempt on the matching step, then recomputed on
    // each recomposition, so they update live as the user edits. An untouched form shows no
    // errors.
    val emailErrors = if (submitted && step == ResetStep.Email) AuthForm.forgot(email) else emptyMap()
    val passwordErrors =
        if (submitted && step == ResetStep.Password) AuthForm.newPassword(password, confirm) else emptyMap()
    // One transformation is shared by both password fields, so the Show/Hide toggle reveals or
    // masks them together.
    val transformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation()

    // Always enabled, so the system back never skips the step logic in `back()`; on the first step
    // it routes through `onExit` instead.
    BackHandler(enabled = true) { back() }

    Column(
        modifier = modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding(),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The confirmation page has no back arrow or progress bar. A fixed 48 dp spacer keeps
            // the header height steady instead.
            if (step != ResetStep.Done) {
                IconButton(onClick = { back() }, modifier = Modifier.testTag("reset_back")) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back")
                }
                Spacer(Modifier.width(4.dp))
                // Uses the step's ordinal as the count of filled segments minus one. See
                // `StepBar`.
                StepBar(step.ordinal, Modifier.weight(1f).padding(end = 20.dp))
            } else {
                Spacer(Modifier.height(48.dp))
            }
        }

        // The transition direction comes from comparing ordinals. Moving to a later step slides
        // the new page in from one third of the width on the right (e.g. 300 px on a 900 px wide
        // container) while the old page exits left. Going back mirrors this.
        AnimatedContent(
            targetState = step,
            modifier = Modifier.weight(1f),
            transitionSpec = {
                // Slide forward or backward depending on the step order.
                val forward = targetState.ordinal > initialState.ordinal
                (slideInHorizontally(tween(300)) { if (forward) it / 3 else -it / 3 } + fadeIn(tween(280))) togetherWith
                    (slideOutHorizontally(tween(200)) { if (forward) -it / 3 else it / 3 } + fadeOut(tween(140)))
            },
            label = "resetStep",
        ) { current ->
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(20.dp))

                when (current) {
                    ResetStep.Email -> {
                        Badge(Icons.Rounded.MailOutline)
                        Heading(
                            title = "Forgot your password?",
                            subtitle = "No problem. Enter your email and we'll send you a 6-digit code to reset it.",
                        )
                        // The keyboard Done action submits the same way as the button below, so
                        // both paths share the validation in `send()`.
                        SoftField(
                            value = email,
                            onValueChange = { email = it },
                            label = "Email",
                            modifier = Modifier.testTag("reset_email"),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { send() }),
                            leadingIcon = { Icon(Icons.Rounded.MailOutline, contentDescription = null) },
                            error = emailErrors["email"],
                        )
                        AuthBanner(error = error, info = note, modifier = Modifier.padding(top = 14.dp))
                        Spacer(Modifier.height(20.dp))
                        PrimaryButton(
                            "Send code",
                            onClick = { send() },
                            modifier = Modifier.fillMaxWidth().testTag("reset_send"),
                            loading = busy,
                        )
                    }

                    ResetStep.Code -> {
                        Badge(Icons.Rounded.MailOutline)
                        Heading(
                            title = "Check your inbox",
                            subtitle = "We sent a 6-digit code to\n${Validators.maskEmail(email)}",
                        )
                        // Keyed on the host error, so each new error message shakes the digit row.
                        // Clearing the error to null does not.
                        ShakeOnChange(key = error) {
                            // Each edit stores the filtered digits. Reaching six digits submits at
                            // once, so there is no separate confirm button on this step.
                            OtpInput(
                                value = code,
                                onValueChange = { input -> code = input; if (input.length == 6) verify(input) },
                                enabled = !busy,
                                error = error != null,
                                requester = codeFocus,
                            )
                        }
                        AuthBanner(error = error, info = note, modifier = Modifier.padding(top = 14.dp))
                        Spacer(Modifier.height(18.dp))
                        // Order matters: a pending check hides the resend controls entirely, and
                        // during the cooldown only a countdown label shows. Both non-busy branches
                        // share the same test tag, so UI tests find one node whichever state is
                        // active.
                        when {
                            busy -> Text(
                                "Checking…",
                                style = MaterialTheme.typography.bodyMedium,
                                color = Palette.muted,
                            )
                            cooldown > 0 -> Text(
                                "Resend code in ${countdown(cooldown)}",
                                style = MaterialTheme.typography.bodyMedium,
                                color = Palette.faint,
                                modifier = Modifier.testTag("reset_resend"),
                            )
                            else -> TextButton(
                                onClick = { send(resend = true) },
                                modifier = Modifier.testTag("reset_resend"),
                            ) { Text("Resend code") }
                        }
                        // Behaves like the back action from the code step: it clears the digits
                        // and returns to the email page, keeping the typed email.
                        TextButton(
                            onClick = {
                                code = ""
                                advance(ResetStep.Email)
                            },
                            modifier = Modifier.testTag("reset_change_email"),
                        ) { Text("Change email") }
                        Text(
                            text = "The code works for 15 minutes. Check spam if you can't see it.",
                            style = MaterialTheme.typography.bodySmall,
                            color = Palette.faint,
                            textAlign = TextAlign.Center,
                        )
                    }

                    ResetStep.Password -> {
                        Badge(Icons.Rounded.Lock)
                        Heading(
                            title = "Create a new password",
                            subtitle = "Make it something you don't use anywhere else.",
                        )
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            SoftField(
                                value = password,
                                onValueChange = { password = it },
                                label = "New password",
                                modifier = Modifier.testTag("reset_password"),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
                                keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
                                visualTransformation = transformation,
                                leadingIcon = { Icon(Icons.Rounded.Lock, contentDescription = null) },
                                trailing = {
                                    TextButton(onClick = { showPassword = !showPassword }) {
                                        Text(if (showPassword) "Hide" else "Show")
                                    }
                                },
                                error = passwordErrors["password"],
                            )
                            // Recomposes with each keystroke, so the meter tracks the password as
                            // typed.
                            StrengthMeter(password)
                            SoftField(
                                value = confirm,
                                onValueChange = { confirm = it },
                                label = "Confirm password",
                                modifier = Modifier.testTag("reset_confirm"),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                                keyboardActions = KeyboardActions(onDone = { save() }),
                                visualTransformation = transformation,
                                leadingIcon = { Icon(Icons.Rounded.Lock, contentDescription = null) },
                                error = passwordErrors["confirm"],
                            )
                        }
                        AuthBanner(error = error, info = null, modifier = Modifier.padding(top = 14.dp))
                        Spacer(Modifier.height(20.dp))
                        PrimaryButton(
                            "Update password",
                            onClick = { save() },
                            modifier = Modifier.fillMaxWidth().testTag("reset_submit"),
                            loading = busy,
                        )
                    }

                    ResetStep.Done -> {
                        Spacer(Modifier.height(24.dp))
                        SuccessBadge()
                        Heading(
                            title = "Password updated",
                            subtitle = "You've been signed out on all devices. Log in with your new password.",
                        )
                        Spacer(Modifier.height(8.dp))
                        // Same exit as the system back on this step: `true` tells the host the
                        // password was changed.
                        PrimaryButton(
                            "Back to log in",
                            onClick = { exit(true) },
                            modifier = Modifier.fillMaxWidth().testTag("reset_done"),
                        )
                    }
                }

                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Centred title and subtitle block with fixed spacing above and below, used at the top of every
 * step.
 */
@Composable
fun Heading(title: String, subtitle: String) {
    Spacer(Modifier.height(20.dp))
    Text(
        text = title,
        style = MaterialTheme.typography.headlineMedium,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(8.dp))
    Text(
        text = subtitle,
        style = MaterialTheme.typography.bodyLarge,
        color = Palette.muted,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(28.dp))
}

/**
 * 72 dp circular badge holding a decorative icon; the icon has no content description, so screen
 * readers skip it.
 */
@Composable
fun Badge(icon: ImageVector) {
    Box(
        modifier = Modifier.size(72.dp).clip(CircleShape).background(Palette.surface),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(30.dp), tint = Palette.black)
    }
}

/**
 * Check mark that pops in when the confirmation step appears. It starts at 40% size and springs to
 * full size. The 0.5 damping ratio lets it overshoot and settle, giving a small bounce. The effect
 * is keyed on Unit, so it plays once each time this badge enters composition.
 */
@Composable
private fun SuccessBadge() {
    val scale = remember { Animatable(0.4f) }
    LaunchedEffect(Unit) { scale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 200f)) }
    Box(
        modifier = Modifier.size(84.dp).scale(scale.value).clip(CircleShape).background(Palette.black),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Rounded.Check, contentDescription = "Done", modifier = Modifier.size(40.dp), tint = Palette.white)
    }
}

/**
 * Draws three equal segments and fills each one whose index is at most `active`. With `active` =
 * 1, segments 0 and 1 are dark and segment 2 stays light. Each segment animates its colour
 * separately over 300 ms.
 */
@Composable
private fun StepBar(active: Int, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        repeat(3) { index ->
            val color by animateColorAsState(
                if (index <= active) Palette.black else Palette.line,
                tween(300),
                label = "resetStep$index",
            )
            Box(
                Modifier.weight(1f).height(4.dp).clip(CircleShape).background(color),
            )
        }
    }
}

/**
 * Shakes its content whenever [key] changes to a non-null value.
 */
@Composable
fun ShakeOnChange(key: Any?, content: @Composable () -> Unit) {
    // Horizontal offset in dp, animated in place. It returns to 0 at the end of each shake.
    val offset = remember { Animatable(0f) }
    LaunchedEffect(key) {
        // A null key means there is no error, so nothing moves.
        if (key == null) return@LaunchedEffect
        // Three swings to +10 dp and -10 dp, then a return to centre: seven 45 ms legs, about 315
        // ms in total. A new key cancels a running shake and starts over from the current offset.
        repeat(3) {
            offset.animateTo(10f, tween(45))
            offset.animateTo(-10f, tween(45))
        }
        offset.animateTo(0f, tween(45))
    }
    // The lambda form of `offset` reads the animated value during placement, so the shake moves
    // the content without recomposing it. Dp are converted to pixels there.
    Box(Modifier.offset { IntOffset(offset.value.dp.roundToPx(), 0) }) { content() }
}

/**
 * A row of digit boxes drawn over one invisible text field; only digits are kept, up to [length].
 */
@Composable
fun OtpInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    length: Int = 6,
    error: Boolean = false,
    enabled: Boolean = true,
    requester: FocusRequester = remember { FocusRequester() },
) {
    // The real text field stays invisible through a transparent text colour and a transparent
    // cursor. What the user sees is drawn entirely by `decorationBox`, while the field still takes
    // keyboard input and focus.
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(it.filter(Char::isDigit).take(length)) },
        enabled = enabled,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
        cursorBrush = SolidColor(Color.Transparent),
        textStyle = TextStyle(color = Color.Transparent),
        modifier = modifier
            .focusRequester(requester)
            .semantics { contentDescription = "Verification code" },
        decorationBox = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Highlights the box where the next digit will go. With "123" typed, box 3 gets
                // the dark border. Once all six are filled, the index is capped at the last box,
                // so box 5 stays highlighted. An error turns every border red, and a disabled
                // field shows no highlight.
                repeat(length) { index ->
                    val focused = enabled && index == value.length.coerceAtMost(length - 1)
                    val border = when {
                        error -> Palette.red
                        focused -> Palette.black
                        else -> Color.Transparent
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(60.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Palette.surface)
                            .border(1.5.dp, border, RoundedCornerShape(16.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Shows the digit at this index, or nothing when fewer digits have been
                        // typed.
                        Text(
                            text = value.getOrNull(index)?.toString().orEmpty(),
                            style = MaterialTheme.typography.headlineMedium,
                        )
                    }
                }
            }
        },
    )
}
