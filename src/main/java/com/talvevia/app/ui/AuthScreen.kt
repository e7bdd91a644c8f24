/*
 * Renders the login and signup form. It keeps the typed values in saveable state and hands each
 * action up through callbacks rather than performing any authentication itself. AuthScreen asks
 * AuthForm for field problems only after the first submit, so errors appear then and follow each
 * later edit. submit repeats the same check and calls onLogin or onSignup only when no problem
 * remains. Each field edit, industry pick or mode switch calls onMessagesCleared so the caller can
 * drop the text that AuthBanner shows below the form. StrengthMeter reads the signup password on
 * each recomposition and turns Validators.passwordStrength into four colored bars and a word.
 */
package com.talvevia.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.AuthForm
import com.talvevia.app.data.Industry
import com.talvevia.app.data.Validators

/**
 * The login / signup screen — the presentation layer of the auth feature; the
 * validation rules live in [com.talvevia.app.data.AuthForm].
 *
 * A stateless shell around a cross-fading form: it owns only ephemeral field
 * state and **lifts** the actual calls ([onLogin] / [onSignup] / [onForgot] /
 * [onGoogle]) up a level, then renders whatever result [loading] /
 * [errorMessage] / [infoMessage] describe. A failed call surfaces as a banner
 * that [AnimatedVisibility] expands in, and switching tabs clears it (via
 * [onMessagesCleared]) so a stale error never leaks into the other mode.
 */
@Composable
fun AuthScreen(
    loading: Boolean,
    errorMessage: String?,
    infoMessage: String?,
    onLogin: (String, String) -> Unit,
    onSignup: (name: String, email: String, password: String, industry: String) -> Unit,
    onForgot: (String) -> Unit,
    onGoogle: () -> Unit,
    onMessagesCleared: () -> Unit,
    modifier: Modifier = Modifier,
    initialMode: AuthMode = AuthMode.Login,
    initialEmail: String = "",
    /** The industry list; the signup screen shows a picker when it's
     *  non-empty. Empty/null = hide the picker. */
    industries: List<Industry>? = null,
) {
    // initialMode and initialEmail only seed the first composition; because these values are
    // saveable, later changes to those parameters are ignored and the typed values survive
    // configuration changes.
    var mode by rememberSaveable { mutableStateOf(initialMode) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf(initialEmail) }
    // switchTo clears password and confirm, while name, email and industry persist across mode
    // switches.
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    // One flag drives both password fields, so tapping the eye icon on either field reveals or
    // masks both together.
    var showPassword by rememberSaveable { mutableStateOf(false) }
    // Validation errors stay hidden until the first submit attempt, then track
    // the fields live.
    var submitted by rememberSaveable { mutableStateOf(false) }
    // Holds an Industry key; the empty string means nothing is picked yet.
    var industry by rememberSaveable { mutableStateOf("") }
    // askIndustry is false for both a null and an empty list; then the picker is not drawn and no
    // industry problem is ever added, so signup can go through with nothing picked.
    val askIndustry = !industries.isNullOrEmpty()

    // problems is recomputed from the current fields on every recomposition, so after the first
    // submit each keystroke updates the messages; before it, the empty map makes every
    // problems[...] lookup below return null. Keys are field names: name, email, password, confirm
    // and industry.
    val problems =
        if (!submitted) emptyMap()
        else when (mode) {
            AuthMode.Login -> AuthForm.login(email, password)
            // The plus merges the two maps; the industry entry exists only in signup, so login
            // never reports it.
            AuthMode.Signup ->
                AuthForm.signup(name, email, password, confirm) +
                        (if (askIndustry && industry.isEmpty()) {
                            // submit repeats this exact rule; keep the condition and text
                            // identical in both places so what blocks submission is what the user
                            // sees.
                            mapOf("industry" to "Pick your industry (or Other)")
                        } else emptyMap())
        }
    // Read once per composition and used both by submit and by the shared Next action.
    val focusManager = LocalFocusManager.current

    // Called from the switch link at the bottom. Resetting submitted hides the new mode's errors
    // until its own first submit, and clearing both passwords keeps a password typed in one mode
    // from carrying into the other.
    fun switchTo(newMode: AuthMode) {
        mode = newMode
        submitted = false
        password = ""
        confirm = ""
        onMessagesCleared()
    }

    // Reached from the primary button and from the Done action on the last field of each mode:
    // password in login, confirm in signup. Clearing focus first dismisses the keyboard before any
    // callback runs.
    fun submit() {
        focusManager.clearFocus()
        submitted = true
        // Re-validate against the just-typed values (submitted=true now reveals them).
        val now = when (mode) {
            AuthMode.Login -> AuthForm.login(email, password)
            AuthMode.Signup ->
                AuthForm.signup(name, email, password, confirm) +
                        (if (askIndustry && industry.isEmpty()) {
                            mapOf("industry" to "Pick your industry (or Other)")
                        } else emptyMap())
        }
        // Any problem stops here without a callback; the messages show on the next recomposition
        // because submitted is now true. Example: signup with a non-empty industries list and
        // nothing picked gives now = {industry: "Pick your industry (or Other)"}, so onSignup is
        // not called.
        if (now.isNotEmpty()) return
        when (mode) {
            // Email and name are trimmed before they go up, but the password is sent exactly as
            // typed. For signup, industry is the picked Industry key, not its display name. It is
            // empty only when the picker is hidden.
            AuthMode.Login -> onLogin(email.trim(), password)
            AuthMode.Signup -> onSignup(name.trim(), email.trim(), password, industry)
        }
    }

    // Next moves focus downward to the next field and is used by every field except the one that
    // ends the form.
    val keyboard = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) })
    // The same transformation goes to both password and confirm, so they mask and unmask together.
    val visualTransformation =
        if (showPassword) VisualTransformation.None else PasswordVisualTransformation()

    // Modifier order matters: the status bar, navigation bar and keyboard insets are applied
    // before verticalScroll, so the scroll viewport shrinks above the keyboard and lower fields
    // can be scrolled into view. The horizontal padding comes after, so it applies to the scrolled
    // content.
    Column(
        modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(36.dp))
        LogoMark(size = 72.dp)
        Spacer(Modifier.height(24.dp))

        // The header cross-fades keyed on mode; the content reads m, the state it was built for,
        // so the outgoing text keeps its old wording while it fades.
        AnimatedContent(
            targetState = mode,
            transitionSpec = {
                    fadeIn(tween(220)) togetherWith
                            fadeOut(tween(120))}, label = "authHeader",
        ) { m ->
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    if (m == AuthMode.Login) "Welcome back"
                    else "Create your account",
                    style = MaterialTheme.typography.headlineSmall
                        .copy(fontWeight = FontWeight.Bold),
                    color = Palette.black,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    if (m == AuthMode.Login) "Log in to start generating outreach"
                    else "4 free generations a day — no card required",
                    color = Palette.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        Spacer(Modifier.height(28.dp))

        // Slide direction comes from enum ordinals: moving to a higher ordinal brings the new form
        // in from a quarter width to the right and sends the old one out to the left; a lower
        // ordinal reverses both. Example: at width 400 the entering form starts at 100 and the
        // exiting one ends at -100.
        AnimatedContent(
            targetState = mode,
            transitionSpec = {
                val forward = targetState.ordinal > initialState.ordinal
                (slideInHorizontally(tween(280)) { w -> if (forward) w / 4 else -w / 4 } +
                        fadeIn(tween(260))) togetherWith
                        (slideOutHorizontally(tween(200)) { w -> if (forward) -w / 4 else w / 4 } +
                                fadeOut(tween(140)))},
            label = "authForm",
        ) { m ->
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The form branches on m, not mode, so an outgoing form keeps its own fields while
                // it animates out.
                if (m == AuthMode.Signup) {
                    // Each field edit also calls onMessagesCleared, so the banner from the last
                    // attempt goes away as soon as the input changes.
                    AppTextField(name, {
                        name = it
                        onMessagesCleared()
                    }, Modifier.fillMaxWidth().testTag("auth_name"), problems["name"], label = "Name", imeAction = ImeAction.Next, keyboardActions = keyboard)
                }
                AppTextField(email, {
                    email = it; onMessagesCleared()
                }, Modifier.fillMaxWidth().testTag("auth_email"), problems["email"],
                    label = "Email",
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next, keyboardActions = keyboard,
                )
                // In login the password field ends the form and submits on Done; in signup, Next
                // moves focus down to the confirm field.
                AppTextField(password, {
                    password = it; onMessagesCleared()
                }, Modifier.fillMaxWidth().testTag("auth_password"), problems["password"],
                    label = "Password",
                    visualTransformation = visualTransformation,
                    keyboardType = KeyboardType.Password,
                    imeAction = if (m == AuthMode.Login) ImeAction.Done else ImeAction.Next,
                    keyboardActions = if (m == AuthMode.Login)
                        KeyboardActions(onDone = { submit() })
                    else keyboard,
                    trailing = {
                        IconButton(onClick = { showPassword = !showPassword }) {
                            Icon(
                                if (showPassword) Icons.Rounded.VisibilityOff
                                else Icons.Rounded.Visibility,
                                contentDescription = if (showPassword) "Hide password" else "Show password",
                                tint = Palette.muted,
                            )
                        }
                    },
                )
                // The link sends the trimmed email without running the form check, so the value
                // may be empty; what happens then is up to onForgot.
                if (m == AuthMode.Login) {
                    Text(
                        "Forgot password?",
                        modifier = Modifier
                            .align(Alignment.End)
                            .testTag("auth_forgot")
                            .clip(CircleShape)
                            .bounceClick { onForgot(email.trim()) }
                            .padding(4.dp),
                        color = Palette.muted,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // Confirm and the strength meter sit in one Column, so they appear and disappear
                // together and only in signup.
                AnimatedVisibility(m == AuthMode.Signup) {
                    Column(Modifier.fillMaxWidth()) {
                        AppTextField(confirm, {
                            confirm = it; onMessagesCleared()
                        }, Modifier.fillMaxWidth().testTag("auth_confirm"), problems["confirm"],
                            label = "Confirm password",
                            visualTransformation = visualTransformation,
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done,
                            keyboardActions = KeyboardActions(onDone = { submit() }),
                            trailing = {
                                IconButton(onClick = { showPassword = !showPassword }) {
                                    Icon(
                                        if (showPassword) Icons.Rounded.VisibilityOff
                                        else Icons.Rounded.Visibility,
                                        contentDescription = if (showPassword) "Hide password" else "Show password",
                                        tint = Palette.muted,
                                    )
                                }
                            },
                        )
                        // The meter reads password, not confirm, and follows each keystroke.
                        StrengthMeter(
                            password = password,
                        )
                    }
                }
                // askIndustry already ensures a non-empty list; the orEmpty calls below only
                // satisfy the nullable type.
                if (m == AuthMode.Signup && askIndustry) {
                    Column(Modifier.fillMaxWidth()) {
                        Text("Your industry",
                            color = Palette.muted,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
                        )
                        // open uses plain remember, not the saveable kind, so the menu starts
                        // closed after recreation and resets whenever this block leaves
                        // composition, for instance on switching to login.
                        var open by remember { mutableStateOf(false) }
                        // picked is null when industry matches no key in the list, which includes
                        // the unpicked state; the row then shows the placeholder in the faint
                        // color.
                        val picked = industries.orEmpty()
                            .find { it.key == industry }
                        Surface(
                            color = Palette.fill,
                            shape = buttonShape,
                        ) {
                            // The whole 56 dp row opens the menu; clipping before clickable keeps
                            // the touch ripple inside the rounded shape.
                            Box(
                                Modifier.height(56.dp).fillMaxWidth()
                                    .clip(buttonShape)
                                    .clickable { open = true }
                                    .padding(horizontal = 16.dp),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                Text(
                                    picked?.name ?: "Select…",
                                    color = if (picked != null) Palette.black else Palette.faint,
                                    style = MaterialTheme.typography.bodyLarge,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                Icon(
                                    Icons.Filled.ArrowDropDown,
                                    contentDescription = "Choose industry",
                                    tint = Palette.black,
                                    modifier = Modifier.align(Alignment.CenterEnd),
                                )
                            }
                        }
                        // Drawn here by hand because the picker is not an AppTextField; it shows
                        // only after a submit while no industry is picked.
                        problems["industry"]?.let {
                            Text(it, color = Palette.red, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 4.dp, top = 4.dp))
                        }
                        // The menu is 88 percent of the available width, sits 4 dp below its
                        // anchor and is capped at 360 dp tall, so a long list does not cover the
                        // whole screen.
                        DropdownMenu(
                            expanded = open,
                            onDismissRequest = { open = false },
                            offset = DpOffset(0.dp, 4.dp),
                            modifier = Modifier.fillMaxWidth(0.88f)
                                .heightIn(max = 360.dp)
                                .background(Palette.card)
                                .border(1.dp,
                                    Palette.line, buttonShape),
                            shape = buttonShape,
                        ) {
                            // Items keep the given order; matching is by key, so the current item
                            // gets the selected fill and check icon, and two entries sharing a key
                            // would both show as picked.
                            industries.orEmpty().forEach { ind ->
                                val isPicked =
                                    ind.key == industry
                                Box(
                                    Modifier.fillMaxWidth()
                                        .background(
                                            if (isPicked) Palette.selectedFill else Palette.card,
                                            buttonShape)
                                        .padding(vertical = 4.dp),
                                ) {
                                    // A click stores the item's key rather than its name, closes
                                    // the menu and clears caller messages; when submitted is true,
                                    // the industry error disappears on the next recomposition.
                                    DropdownMenuItem(
                                        modifier = Modifier.fillMaxWidth(),
                                        contentPadding = PaddingValues(horizontal = 10.dp),
                                        text = {
                                            Text(ind.name,
                                                style = MaterialTheme.typography.bodyMedium,
                                                color = Palette.black,
                                                maxLines = 1,
                                                softWrap = false,
                                                overflow = TextOverflow.Ellipsis)
                                        },
                                        trailingIcon = if (isPicked) ({
                                            Icon(
                                                Icons.Rounded.Check,
                                                contentDescription = "Selected",
                                                tint = Palette.black)
                                        }) else null,
                                        onClick = {
                                            industry = ind.key
                                            open = false
                                            onMessagesCleared()
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // The banner sits outside the animated form, so it stays in place across mode switches and
        // hides only once the caller sets both messages to null.
        AuthBanner(
            error = errorMessage,
            info = infoMessage,
            modifier = Modifier.padding(top = 14.dp),
        )

        Spacer(Modifier.height(20.dp))

        // The label follows mode, and each tap goes through submit, so validation always runs
        // before onLogin or onSignup.
        PrimaryButton(
            if (mode == AuthMode.Login) "Log in" else "Create account",
            { submit() },
            Modifier.fillMaxWidth().testTag("auth_submit"),
            loading = loading,
        )

        Spacer(Modifier.height(18.dp))
        // Each line has weight 1, so the two lines split evenly the width left after the "or"
        // label.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f).height(1.dp).background(Palette.line))
            Text("  or  ",
                color = Palette.faint,
                style = MaterialTheme.typography.bodySmall)
            Box(Modifier.weight(1f).height(1.dp).background(Palette.line))
        }
        Spacer(Modifier.height(18.dp))
        // onGoogle is passed straight through; it skips form validation and reads none of the
        // fields.
        SoftButton(
            "Continue with Google",
            onGoogle,
            Modifier.fillMaxWidth().height(54.dp).testTag("auth_google"),
            leadingIcon = {
                // Plain "G" letter standing in for the Google logo.
                Text("G",
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF4285F4))
            },
        )

        Spacer(Modifier.height(24.dp))
        // The prompt and the link both read mode, so the link always offers the other mode and
        // switches to it through switchTo, with all its resets.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                (if (mode == AuthMode.Login) "New to TalveVia?" else "Already have an account?") + " ",
                color = Palette.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                if (mode == AuthMode.Login) "Create account" else "Log in",
                modifier = Modifier
                    .testTag("auth_switch")
                    .clip(CircleShape)
                    .bounceClick {
                        switchTo(
                            if (mode == AuthMode.Login) AuthMode.Signup
                            else AuthMode.Login,
                        )
                    }
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                color = Palette.black,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** The result banner — error (soft red) or info (soft green) — that expands in
 *  below the form and disappears with fade+shrink when there's nothing to say. */
@Composable
fun AuthBanner(error: String?, info: String?, modifier: Modifier = Modifier) {
    // Shown whenever either message is non-null; fading plus vertical expand or shrink makes the
    // content below slide instead of jump.
    AnimatedVisibility(
        visible = error != null || info != null,
        modifier = modifier,
        enter = fadeIn(tween(200)) + expandVertically(tween(220)),
        exit = fadeOut(tween(120)) + shrinkVertically(tween(160)),
    ) {
        // The error wins: when both messages are set, the banner uses error colors and shows only
        // the error text.
        val isError = error != null
        Box(
            Modifier
                .fillMaxWidth()
                .clip(buttonShape)
                .background(
                    Color(if (isError) 0xFFFDEAEA else 0xFFE8F6EE))
                .padding(14.dp)
                .testTag("auth_banner"),
        ) {
            // orEmpty gives Text a non-null string when info is null.
            Text(
                error ?: info.orEmpty(),
                color = Color(if (isError) 0xFFB03030 else 0xFF1B7F45),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * A thin four-segment strength indicator under the signup password. Pure
 * presentation over [Validators.passwordStrength].
 */
@Composable
fun StrengthMeter(password: String) {
    // The score is recomputed from the raw password on each recomposition.
    val strength = Validators.passwordStrength(password) // 0..4
    // The score indexes this list directly, so 3 reads "Good"; the empty first entry belongs to
    // score 0.
    val label = listOf("", "Weak", "Okay", "Good", "Strong")[strength]
    Column(horizontalAlignment = Alignment.Start) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Segment i is lit when i is below the score; each segment animates its own color over
            // 250 ms under its own label. Example: score 2 colors segments 0 and 1 with the fixed
            // mid color and leaves 2 and 3 in the line color.
            repeat(4) { i ->
                val color by animateColorAsState(
                    when {
                        i >= strength -> Palette.line
                        // strength <= 1 includes 0, but at 0 every segment already takes the first
                        // branch, so red appears only at score 1.
                        strength <= 1 -> Palette.red
                        strength == 2 -> Color(0xFFE8A33D)
                        else -> Palette.black
                    },
                    tween(250), label = "strength$i",
                )
                // Four equal weights split the row width that is left after the three 6 dp gaps.
                Box(
                    Modifier
                        .weight(1f)
                        .height(4.dp)
                        .clip(CircleShape)
                        .background(color)
                )
            }
        }
        // The word appears only once something is typed; the bars show even for an empty password.
        if (password.isNotEmpty()) {
            Text(
                label,
                color = Palette.muted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp),
            )
        }
    }
}
