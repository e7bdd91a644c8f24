package com.talvevia.app.reminders

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.talvevia.app.data.LocalReminder
import com.talvevia.app.data.ReminderMode
import com.talvevia.app.data.ReminderSettings
import com.talvevia.app.ui.ReminderStep
import com.talvevia.app.ui.ReminderSettingsCard

/** Builds the state for the settings card and wires its actions. */
@Composable
fun ReminderSettingsSection() {
    val ctx = LocalContext.current
    val store = remember { ReminderStore(ctx) }
    var settings by remember { mutableStateOf(store.settings) }
    var tick by remember { mutableIntStateOf(0) }   // bumped to re-read permission state
    // Starts as true so the Voice step doesn't appear before the asynchronous voice check has
    // answered.
    var voiceOk by remember { mutableStateOf(true) }
    // This is a plain set, not state. Adding to it never recomposes, and it only decides whether
    // the next tap asks again or opens app settings.
    val asked = remember { mutableSetOf<ReminderStep>() }

    // Re-read everything whenever the user returns from a system Settings screen
    // (that's where they grant most of these).
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) tick++
        }
        lifecycle.addObserver(obs)
        // Removes the observer when the lifecycle changes or the section leaves, so old owners
        // never bump tick.
        onDispose { lifecycle.removeObserver(obs) }
    }

    // Check the AI voice whenever reminders are switched on or the mode/language flips (or the
    // user comes back from a settings screen, in case they just installed one).
    val curMode = settings.mode
    val curLang = settings.lang
    LaunchedEffect(settings.enabled, curMode, curLang, tick) {
        if (settings.enabled && settings.mode == ReminderMode.Ai) {
            // The callback may arrive later. Until then voiceOk keeps its previous value.
            Speaker.hasVoice(ctx, settings.lang) { voiceOk = it }
        } else {
            voiceOk = true
        }
    }

    // Permission and battery checks are not observable state. Bumping tick is the only thing that
    // forces this list to be rebuilt after a grant.
    val steps = remember(settings, tick, voiceOk) { stepsFor(ctx, settings, voiceOk) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { tick++ }

    val tip = oemTip()

    ReminderSettingsCard(
        settings = settings,
        steps = steps,
        oemTip = tip,
        onChange = { new ->
            settings = new
            store.settings = new
            ReminderSync.requestSync(ctx)
        },
        onStep = { step ->
            when (step) {
                ReminderStep.Notifications ->
                    if (Build.VERSION.SDK_INT >= 33)
                        requestPermission(asked, launcher, ctx, step, Manifest.permission.POST_NOTIFICATIONS)
                    else appSettings(ctx)
                ReminderStep.ExactAlarms -> {
                    if (Build.VERSION.SDK_INT >= 31) {
                        open(ctx, Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${ctx.packageName}")))
                    }
                }
                ReminderStep.FullScreen -> {
                    // FullScreen is only listed on 34+, so this branch does nothing elsewhere.
                    if (Build.VERSION.SDK_INT >= 34) {
                        open(ctx, Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:${ctx.packageName}")))
                    }
                }
                ReminderStep.VoiceInput -> {
                    // Send them to the Google app's store page.
                    if (!open(ctx, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.googlequicksearchbox")))) appSettings(ctx)
                }
                ReminderStep.Voice -> {
                    if (!open(ctx, Intent("android.speech.tts.engine.INSTALL_TTS_DATA"))) appSettings(ctx)
                }
                ReminderStep.Battery -> {
                    if (!open(ctx, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) appSettings(ctx)
                }
            }
        },
        onTest = { scheduleTestReminder(ctx) }
    )
}

/** Schedule a test call reminder 10 seconds from now. */
fun scheduleTestReminder(ctx: Context) {
    val store = ReminderStore(ctx)
    // Epoch seconds, not millis, to match at. For example, 1_000_000 ms becomes 1000 s,
    // and the reminder is set for 1010.
    val at = System.currentTimeMillis() / 1000 + 10
    store.test = LocalReminder(
        id = LocalReminder.TEST_ID,
        leadId = 0,
        leadName = "Demo Lead (test)",
        phone = "+91 90000 00000",
        text = "Demo meeting",
        at = at,
        status = "Interested",
        project = "Test",
        lastNote = "Wants a demo of the app before buying.",
        lastTalk = "Last talk yesterday · 4m 10s",
    )
    // The test reminder always uses id -1, both here and for the scheduler, so these marks and its
    // alarm can be told apart by that id alone.
    store.rang -= LocalReminder.TEST_ID; store.snoozed -= LocalReminder.TEST_ID  // clear any earlier test's rang/snoozed marks
    ReminderScheduler.schedule(ctx, LocalReminder.TEST_ID, at)
    // This is set only after schedule() returns, so a throwing schedule leaves the test unmarked.
    store.scheduled += LocalReminder.TEST_ID  // mark the test as scheduled
    Toast.makeText(ctx, "Rings in 10 seconds. Lock the phone to try it over the lock screen.", Toast.LENGTH_LONG).show()
}

// ---------- setup steps ----------

private fun granted(ctx: Context, p: String) =
    ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

private fun stepsFor(ctx: Context, s: ReminderSettings, voiceOk: Boolean): List<ReminderStep> {
    val out = mutableListOf<ReminderStep>()
    // When reminders are off, no setup step is shown.
    if (!s.enabled) return out

    if (Build.VERSION.SDK_INT >= 33 && !granted(ctx, Manifest.permission.POST_NOTIFICATIONS))
        out.add(ReminderStep.Notifications)

    if (!ReminderScheduler.canExact(ctx))
        out.add(ReminderStep.ExactAlarms)

    // canUseFullScreenIntent is only asked when the manifest declares the permission. Without it,
    // the step could never be satisfied.
    if (Build.VERSION.SDK_INT >= 34 && hasFullScreenPermission(ctx)) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (!nm.canUseFullScreenIntent()) out.add(ReminderStep.FullScreen)
    }

    // AI voice needs TWO things: a speech-RECOGNISER app to catch what they
    // say, and a speech-SYNTHESISER (TTS) engine with the voice to say it back.
    if (s.mode == ReminderMode.Ai) {
        if (!RingState.voiceInputAvailable(ctx)) out.add(ReminderStep.VoiceInput)
        if (!voiceOk) out.add(ReminderStep.Voice)
    }

    val pm = ctx.getSystemService(PowerManager::class.java)
    if (!pm.isIgnoringBatteryOptimizations(ctx.packageName)) out.add(ReminderStep.Battery)

    return out
}

private fun hasFullScreenPermission(ctx: Context): Boolean = try {
    val info = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_PERMISSIONS)
    info.requestedPermissions?.contains(Manifest.permission.USE_FULL_SCREEN_INTENT) == true
} catch (e: Throwable) { false }

/** Brand-specific advice on keeping alarms on time; null for other makers. */
private fun oemTip(): String? {
    val m = Build.MANUFACTURER.lowercase()
    // This is a substring match in list order, and the first hit wins. For example, a manufacturer
    // of "vivo mobile" matches "vivo".
    val brand = listOf("vivo", "iqoo", "oppo", "realme", "xiaomi", "redmi", "poco", "oneplus", "huawei", "honor", "samsung")
        .firstOrNull { m.contains(it) } ?: return null
    return when (brand) {
        "samsung" -> "On Samsung: Settings → Battery → Background usage limits → make sure TalveVia isn't a “sleeping app”."
        else -> "On ${brand.replaceFirstChar { it.uppercase() }} phones also turn on Autostart for TalveVia " +
                "(Settings → Apps → TalveVia → Autostart / Battery → Allow background activity), or alarms can be late."
    }
}

// ---------- actions ----------

/** Start a settings screen; returns false if it can't be started. */
private fun open(context: Context, intent: Intent): Boolean = try {
    // Without NEW_TASK, startActivity throws when ctx is not an Activity.
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true
} catch (e: Throwable) {
    false
}

private fun appSettings(context: Context): Boolean = open(
    context,
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
)

/** The first tap for a step asks for the permission; later taps open the
 * app's settings page instead. */
private fun requestPermission(
    asked: MutableSet<ReminderStep>,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    ctx: Context,
    step: ReminderStep,
    permission: String,
) {
    if (step in asked) appSettings(ctx) else {
        asked += step
        launcher.launch(permission)
    }
}
