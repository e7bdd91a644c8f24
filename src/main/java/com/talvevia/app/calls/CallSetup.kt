package com.talvevia.app.calls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.talvevia.app.data.CallLogic
import com.talvevia.app.data.CallPermission
import com.talvevia.app.data.CallSettings
import com.talvevia.app.data.Prefs
import com.talvevia.app.helper.HelperState

/**
 * Checks the runtime permissions call handling needs and whether it can run,
 * using [CallLogic] for the decisions.
 */
object CallSetup {

    /** Whether this is the full build; always true here. */
    val full: Boolean get() = true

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
