package com.talvevia.app.calls

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.talvevia.app.BuildConfig
import com.talvevia.app.data.CallLogic
import com.talvevia.app.data.CallPermission
import com.talvevia.app.data.CallSettings
import com.talvevia.app.data.Prefs
import com.talvevia.app.helper.HelperState
import com.talvevia.app.ui.AutoCallLogCard
import com.talvevia.link.Link

/**
 * Checks the runtime permissions call handling needs and whether it can run,
 * using [CallLogic] for the decisions.
 */
object CallSetup {

    /** Whether this is the full build; always true here. */
    val full: Boolean get() = BuildConfig.FULL_CALL_LOG

    /**
     * May we react to every call? Always on the full build; otherwise only if
     * the helper allows it.
     */
    fun everyCall(ctx: Context): Boolean = full || HelperState.calls(ctx)

    /** The Android permission string behind a [CallPermission], null where none applies. */
    fun permissionFor(p: CallPermission): String? = when (p) {
        CallPermission.Phone -> Manifest.permission.READ_PHONE_STATE
        CallPermission.CallLog -> Manifest.permission.READ_CALL_LOG
        CallPermission.Contacts -> Manifest.permission.READ_CONTACTS
        // POST_NOTIFICATIONS exists only from API 33; below that nothing is needed.
        CallPermission.Notifications -> if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null
        CallPermission.Overlay -> null // special app-access, checked separately
    }

    /**
     * Overlay and helper-decided permissions skip the normal runtime permission check.
     */
    fun granted(ctx: Context, p: CallPermission): Boolean {
        if (p == CallPermission.Overlay) return Settings.canDrawOverlays(ctx)
        // Outside the full build, call-log access is decided by the helper.
        if (!full && p == CallPermission.CallLog) return HelperState.calls(ctx)
        // Outside the full build, contacts access is a helper capability.
        if (!full && p == CallPermission.Contacts) {
            // Missing helper capabilities count as not granted.
            return HelperState.caps(ctx)?.contacts == true
        }
        // A permission with no Android string, such as notifications below API 33, counts as
        // granted.
        val perm = permissionFor(p) ?: return true
        return ContextCompat.checkSelfPermission(ctx, perm) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * CallLogic picks which permissions matter for the current settings and whether every call is
     * handled.
     */
    fun missing(ctx: Context, s: CallSettings): List<CallPermission> =
        CallLogic.missing(everyCall(ctx), s) { granted(ctx, it) }

    /** Is the feature both switched on and able to run with the granted permissions? */
    fun active(ctx: Context): Boolean {
        val s = Prefs(ctx).callSettings
        // Both the switch and the permissions must allow it; a missing permission stops the
        // feature even when enabled.
        return s.enabled && CallLogic.canRun(everyCall(ctx), missing(ctx, s))
    }

    /** Reading call history needs the full build and the call-log permission. */
    fun canReadCallLog(ctx: Context): Boolean =
        full && granted(ctx, CallPermission.CallLog)
}

/** Call-logging settings card; re-checks missing permissions on resume and after each permission request. */
@Composable
fun AutoCallLogSettings() {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    var settings by remember { mutableStateOf(prefs.callSettings) }
    var refresh by remember { mutableIntStateOf(0) }
    // Permissions requested once from this card; a later tap on one opens the app details screen
    // instead, since Android may stop showing the dialog after a denial.
    val asked = remember { mutableSetOf<CallPermission>() }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh++
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Recomputed when settings change or refresh is bumped, which happens on resume and after each
    // permission result.
    val missing = remember(settings, refresh) { CallSetup.missing(context, settings) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { refresh++ }

    AutoCallLogCard(
        settings = settings,
        verified = CallSetup.everyCall(context),
        missing = missing,
        onSave = { next ->
            if (next.enabled && !settings.enabled) prefs.lastCallHandledMs = System.currentTimeMillis()
            settings = next
            prefs.callSettings = next
            if (next.enabled) {
                // Overlay is left out because it has no runtime dialog and is granted through its
                // own settings screen.
                val required = CallSetup.missing(context, next).filterNot { it == CallPermission.Overlay }
                request(asked, launcher, required)
            }
        },
        onPermission = { permission ->
            if (!CallSetup.full && (permission == CallPermission.CallLog || permission == CallPermission.Contacts)) {
                // No setup intent means the tap does nothing; a failed start is swallowed.
                Link.helperSetupIntent(context)?.let {
                    runCatching { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }
            } else if (permission == CallPermission.Overlay) {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${context.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } else if (permission in asked) {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } else {
                request(asked, launcher, listOf(permission))
            }
        },
    )
}

private fun request(
    asked: MutableSet<CallPermission>,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    permissions: List<CallPermission>,
) {
    // Permissions with no platform string are dropped, and if none remain nothing is launched or
    // marked as asked.
    val values = permissions.mapNotNull { CallSetup.permissionFor(it) }
    if (values.isNotEmpty()) {
        asked += permissions
        launcher.launch(values.toTypedArray())
    }
}
