/*
 * Hosts the app's single Compose UI and feeds it launch intents and lifecycle timing. MainActivity
 * turns push extras and deep links into view-model calls, then strips them so they do not run
 * again, and reports how long the app was in the background. AppRoot works out a phase from the
 * view model's auth and profile state, or takes its current Screen. It animates between phases by
 * their depth and keeps saveable state only for screens still on the stack. Over the screens it
 * draws the call outcome sheet and the message or offline bar. ScreenFor maps each phase to its
 * composable, and Splash retries a failed start.
 */
package com.talvevia.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talvevia.app.calls.CallSetup
import com.talvevia.app.data.Messages
import com.talvevia.app.data.OfflineText
import com.talvevia.app.ui.AiChatScreen
import com.talvevia.app.ui.AllRemindersScreen
import com.talvevia.app.ui.AuthScreen
import com.talvevia.app.ui.CalendarScreen
import com.talvevia.app.ui.CallOutcomeSheet
import com.talvevia.app.ui.ForgotPasswordScreen
import com.talvevia.app.ui.HomeScreen
import com.talvevia.app.ui.LeadDetailScreen
import com.talvevia.app.ui.LeadSourcesScreen
import com.talvevia.app.ui.MapColumnsScreen
import com.talvevia.app.ui.MemberScreen
import com.talvevia.app.ui.MessageArea
import com.talvevia.app.ui.NewProjectScreen
import com.talvevia.app.ui.Palette
import com.talvevia.app.ui.ProjectLeadsScreen
import com.talvevia.app.ui.ProjectSettingsScreen
import com.talvevia.app.ui.SetupScreen
import com.talvevia.app.ui.SoftLanding
import com.talvevia.app.ui.StartScreen
import com.talvevia.app.ui.TalveViaTheme
import com.talvevia.app.ui.TwoFactorScreen
import com.talvevia.app.ui.rememberOnline

/**
 * The activity owns no UI state of its own: everything it learns from lifecycle callbacks and
 * intents is passed into the shared AppViewModel, which AppRoot reads.
 */
class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()
    /**
     * Stays 0 until the first onStop, so onStart on a cold launch reports nothing.
     */
    private var stoppedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: EdgeToEdge manages the status/nav-bar colors.
        enableEdgeToEdge()
        // The view model gets a function rather than a value, so each time it asks,
        // CallSetup.active is checked again against this activity.
        vm.autoCallLogActive = { CallSetup.active(this) }
        // Only cold-start handles the launch intent.
        if (savedInstanceState == null) handleIntent(intent)
        setContent { TalveViaTheme { AppRoot(vm) } }
    }

    override fun onStop() {
        super.onStop()
        stoppedAt = System.currentTimeMillis()
    }

    override fun onStart() {
        super.onStart()
        // Example: stopped at 10,000 ms and started again at 70,000 ms gives
        // returnedAfter(60,000).
        if (stoppedAt > 0) vm.returnedAfter(System.currentTimeMillis() - stoppedAt)
    }

    override fun onResume() {
        super.onResume()
        // Fires on every return to the app.
        vm.onAppResumed()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent replaces the stored one, so the consuming steps in handleIntent clear the
        // intent the activity now holds.
        setIntent(intent)
        handleIntent(intent)
    }

    /** Tapping a lead push opens that lead — from any state, hot or cold. */
    private fun handleIntent(intent: Intent?) {
        // Relaunched from recents: the intent was already handled.
        if ((intent?.flags ?: 0) and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return
        // A deep link — handled here and consumed below, so it only fires once.
        intent?.data?.let { vm.handleDeepLink(it) }
        // Both ids arrive as string extras; a missing or non-numeric value becomes null. For
        // example, "12" gives 12 and "abc" gives null.
        val ws = intent?.extras?.getString("workspace_id")?.toIntOrNull()
        val leadId = intent?.extras?.getString("lead_id")?.toIntOrNull()
        // These checks are independent, so an intent that has both lead_id and open triggers each
        // matching call in this order.
        if (leadId != null) vm.openLeadFromPush(leadId, ws)
        if (intent?.extras?.getString("open") == "mine") vm.openMyLeadsFromPush(ws)
        if (intent?.extras?.getString("open") == "today") vm.openTodayFromPush(ws)
        // Consume so it doesn't replay.
        intent?.data = null
        // Removing the extras after use means a later call with the same intent object finds
        // nothing and opens nothing.
        intent?.removeExtra("lead_id")
        intent?.removeExtra("workspace_id")
        intent?.removeExtra("open")
    }
}

// Screen "depth", used to decide the transition direction (forward/back).
private fun depth(p: Any?): Int = when (p) {
    "auth", "splash" -> 0
    "forgot", "2fa" -> 1
    // Home shares depth 1 with the forgot and 2fa phases. Example: Home (1) to LeadView (3) counts
    // as forward, and LeadView back to Home counts as back.
    Screen.Home -> 1
    is Screen.ProjectLeads, is Screen.NewProject, is Screen.Member, is Screen.AiChat -> 2
    is Screen.ProjectSettings, is Screen.LeadView -> 3
    else -> 4          // Setup, LeadSources, MapColumns, Reminders, Calendar
}

/**
 * Root composable: reads everything from vm and recomposes as its observable fields change.
 */
@Composable
fun AppRoot(vm: AppViewModel) {
    val ctx = LocalContext.current

    // A toast shows for a set time, then disappears; the counter lets the same text show again.
    var toast by remember { mutableStateOf<Pair<String, Int>?>(null) }
    // The sequence number makes each toast a new Pair even when the text repeats, so the timer
    // effect below starts again. For example, "Saved" shown twice becomes ("Saved", 1) and then
    // ("Saved", 2).
    var toastSeq by remember { mutableStateOf(0) }
    // Takes the message and clears vm.message at once, so the same text set later counts as a
    // change. The rerun caused by the clear sees null and returns.
    LaunchedEffect(vm.message) {
        val m = vm.message ?: return@LaunchedEffect
        vm.message = null
        toast = m to ++toastSeq
    }
    // Keyed on the pair, so a newer toast cancels the pending delay of the older one and gets its
    // own full duration.
    LaunchedEffect(toast) {
        val cur = toast ?: return@LaunchedEffect
        kotlinx.coroutines.delay(Messages.durationMs(cur.first))
        toast = null
    }

    // The splash screen shows for at least 1.1 s.
    var introDone by rememberSaveable { mutableStateOf(false) }
    // introDone is saved across recreation, so after rotation the splash is not held again. The
    // effect still runs once more and only sets true again.
    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(1100)
        introDone = true
    }

    Box(modifier = Modifier.fillMaxSize().background(Palette.White)) {
        // Checks run in order: a pending two-factor challenge wins over the forgot flow, which
        // wins over plain auth. Once a token exists, the splash stays until the profile is loaded
        // and 1.1 s have passed.
        val phase = when {
            vm.token == null && vm.twoFactorChallenge != null -> "2fa"
            vm.token == null && vm.showForgot -> "forgot"
            vm.token == null -> "auth"
            vm.me == null || !introDone -> "splash"
            else -> vm.screen
        }
        // Saved state of screens; it is dropped for screens no longer on the stack.
        val stateHolder = rememberSaveableStateHolder()
        // Keys of Screen entries that have been given saved state, compared with the stack to find
        // state to drop.
        val liveScreens = remember { mutableSetOf<String>() }
        // Home is keyed by workspace, so switching workspace gives Home fresh state, for example
        // "Home@7" then "Home@9". Other screens use their toString, and data classes with equal
        // ids share a key.
        fun keyOf(p: Any?) =
            if (p == Screen.Home) "Home@${vm.me?.workspaceId}" else p.toString()
        val stackNow = vm.stack
        val accountNow = vm.me?.workspaceId
        // Runs again whenever the stack or workspace changes. Example: liveScreens {Home@7,
        // LeadView(id=5)} and a stack with only Home gives LeadView(id=5) its state removed.
        LaunchedEffect(stackNow, accountNow) {
            val live = stackNow.mapTo(mutableSetOf()) { keyOf(it) }
            (liveScreens - live).forEach { stateHolder.removeState(it) }
            liveScreens.retainAll(live)
        }
        // The transition depends on both the old and the new phase: the splash has its own scale
        // animations, and moves between inner screens slide by depth. Anything else, such as moves
        // among the depth-0 phases or between screens of equal depth, simply cross-fades.
        AnimatedContent(
            targetState = phase,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                val fwd = depth(targetState) > depth(initialState)
                val back = depth(targetState) < depth(initialState)
                when {
                    // Splash to an inner screen: the screen comes in from a smaller size,
                    // while the splash grows and fades out.
                    initialState == "splash" && targetState is Screen ->
                        (fadeIn(tween(480, delayMillis = 120)) +
                            scaleIn(tween(620, delayMillis = 120, easing = SoftLanding),
                                initialScale = 0.92f)) togetherWith
                            (fadeOut(tween(340, easing = SoftLanding)) +
                                scaleOut(tween(480, easing = SoftLanding), targetScale = 1.14f))
                    // Back to the splash: it comes in from a slightly larger size,
                    // while the previous screen shrinks.
                    targetState == "splash" ->
                        (fadeIn(tween(420)) +
                            scaleIn(tween(520, easing = SoftLanding), initialScale = 1.06f)) togetherWith
                            (fadeOut(tween(260)) +
                                scaleOut(tween(420, easing = SoftLanding), targetScale = 0.94f))
                    // Inner screens: deeper ones come from the right, shallower ones from the left.
                    depth(initialState) >= 1 && depth(targetState) >= 1 && (fwd || back) -> {
                        // Example going forward: the new screen slides in from a third of the
                        // width on the right while the old one slides out a quarter of the width
                        // to the left. Going back reverses both.
                        val dir = if (fwd) 1 else -1
                        (slideInHorizontally(tween(320)) { dir * it / 3 } + fadeIn(tween(280))) togetherWith
                            (slideOutHorizontally(tween(260)) { -dir * it / 4 } + fadeOut(tween(180)))
                    }
                    else -> fadeIn(tween(300)) togetherWith fadeOut(tween(200))
                }
            },
            label = "root",
        ) { screen ->
            val key = keyOf(screen)
            // Only Screen values are recorded, so the phase strings such as "auth" are never
            // removed by the cleanup above.
            if (screen is Screen) liveScreens += key
            // Wrapping each screen in its own key keeps its rememberSaveable values apart from
            // other screens and restores them on return.
            stateHolder.SaveableStateProvider(key) {
                ScreenFor(screen, vm, ctx)
            }

        }
        // Call outcome sheet, while a call result is awaited.
        vm.callOutcomeFor?.let { leadId ->
            CallOutcomeSheet(
                lead = vm.knownLead(leadId) ?: return@let,
                project = vm.projectOf(leadId),
                busy = vm.callBusy,
                onLog = remember(vm, leadId) { { o, n, s, d -> vm.logCall(leadId, o, n, s, d) } },
                onDismiss = remember(vm) { { vm.dismissCallSheet() } },
            )
        }
        // Messages and the offline bar at the bottom; on Home, above the bottom navigation.
        val onHome = phase == Screen.Home
        // The offline bar is limited to these three screens.
        val showOffline = phase == Screen.Home || phase is Screen.LeadView || phase is Screen.ProjectLeads
        // Shown only while signed in. The label is built from the time of the last save and the
        // current clock, and also from whether the network is slow.
        val offlineText = if (vm.offline && vm.token != null && showOffline)
            OfflineText.savedLabel(vm.offlineSavedAt, System.currentTimeMillis(),
                slow = vm.slowNetwork) else null
        MessageArea(
            message = toast?.first,
            offline = offlineText,
            onRetry = remember(vm) { { vm.retryOnline() } },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                // Above the navigation bar and the keyboard.
                .navigationBarsPadding()
                .imePadding()
                .padding(start = 16.dp, end = 16.dp, bottom = if (onHome) 84.dp else 16.dp),
        )
    }
}

/**
 * screen is either a phase string or a Screen value. A value that matches no branch draws nothing.
 */
@Composable
fun ScreenFor(screen: Any, vm: AppViewModel, ctx: Context) {
    when (screen) {
        "auth" -> {
            // Loads the industry list for the signup form.
            LaunchedEffect(Unit) { vm.loadIndustries() }
            AuthScreen(
                loading = vm.authBusy, errorMessage = vm.authError, infoMessage = vm.authInfo,
                onLogin = vm::login, onSignup = vm::signup,
                onForgot = vm::openForgot,
                onGoogle = {
                    val url = "${BuildConfig.API_BASE_URL.trimEnd('/')}/auth/google/start"
                    CustomTabsIntent.Builder().build().launchUrl(ctx, Uri.parse(url))
                },
                onMessagesCleared = vm::clearAuthMessages,
                initialEmail = vm.prefillEmail,
                industries = vm.industries,
            )
        }
        "2fa" -> TwoFactorScreen(
            busy = vm.authBusy, error = vm.authError,
            onSubmit = vm::submitTwoFactor, onBack = vm::cancelTwoFactor,
            onMessagesCleared = vm::clearAuthMessages,
        )
        "forgot" -> ForgotPasswordScreen(
            busy = vm.authBusy, error = vm.authError,
            initialEmail = vm.prefillEmail,
            onSendCode = vm::sendResetCode, onVerify = vm::verifyResetCode,
            onReset = vm::resetPassword, onMessagesCleared = vm::clearAuthMessages,
            onExit = vm::closeForgot,
        )
        "splash" -> Splash(vm)
        else -> when (screen) {
            Screen.Home -> HomeScreen(vm)
            is Screen.NewProject -> NewProjectScreen(vm, screen.first)
            is Screen.Setup -> SetupScreen(vm, screen.projectId)
            is Screen.ProjectLeads -> ProjectLeadsScreen(vm, screen.projectId)
            is Screen.ProjectSettings -> ProjectSettingsScreen(vm, screen.projectId)
            is Screen.LeadSources -> LeadSourcesScreen(vm, screen.projectId, screen.fresh)
            is Screen.MapColumns -> MapColumnsScreen(vm, screen.projectId, screen.connectionId)
            is Screen.LeadView -> LeadDetailScreen(vm, screen.id)
            Screen.Reminders -> AllRemindersScreen(vm)
            Screen.Calendar -> CalendarScreen(vm)
            is Screen.Member -> MemberScreen(vm, screen.userId)
            is Screen.AiChat -> AiChatScreen(vm)
        }
    }
}

/**
 * Start screen shown while the profile loads, with a manual retry and an automatic retry when the
 * network returns.
 */
@Composable
private fun Splash(vm: AppViewModel) {
    val online by rememberOnline()
    // Failure means there is no profile and either booting has stopped or an error was reported.
    val failed = vm.me == null && (!vm.booting || vm.bootError != null)
    // After each retry the indicator spins for at least 900 ms.
    var spins by remember { mutableIntStateOf(0) }
    var netSpin by remember { mutableStateOf(false) }
    // Each retry bumps spins, which restarts this effect and keeps the spinner on for 900 ms even
    // if booting ends at once. The starting value 0 shows nothing.
    LaunchedEffect(spins) {
        if (spins == 0) return@LaunchedEffect
        netSpin = true
        kotlinx.coroutines.delay(900)
        netSpin = false
    }
    // Remembered per view model, so StartScreen and the effect below get the same function across
    // recompositions.
    val spin = remember(vm) {
        {
            spins++
            vm.retryBoot()
        }
    }
    // When the connection comes back after a failed start, the start is retried.
    var wasOffline by remember { mutableStateOf(false) }
    // Going offline sets a flag. When the network is back and the start has failed, it waits 600
    // ms and retries once. If the start had not failed by then, the flag stays set, and a later
    // failure while online still triggers the retry.
    LaunchedEffect(online, failed) {
        if (!online) wasOffline = true
        else if (wasOffline && failed) {
            wasOffline = false
            kotlinx.coroutines.delay(600)
            spin()
        }
    }
    // The spinner shows only on the failed state, while a boot is running or the 900 ms window is
    // open.
    StartScreen(
        failed = failed,
        retrying = failed && (vm.booting || netSpin),
        offline = !online,
        detail = vm.bootError,
        onRetry = spin,
    )
}
