/*
 * Shows the chat bubble settings screen, keeping bubble options in Compose state and writing every
 * change straight back to Prefs. A lifecycle observer bumps a counter on each resume, and that
 * counter keys the remembered setup-step list, so steps finished in another app drop off when the
 * user returns. Step taps and the helper button launch outside activities as new tasks.
 */
package com.talvevia.app.whatsapp

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.talvevia.app.data.Prefs
import com.talvevia.app.helper.HelperState
import com.talvevia.app.ui.BubbleStep
import com.talvevia.app.ui.ChatBubbleCard
import com.talvevia.link.Link

/**
 * Rebuilt on every read; trimEnd keeps a trailing slash on the base from producing a double slash.
 */
private val helperUrl: String
    get() = "https://downloads.example".trimEnd('/') + "/helper.apk"

@Composable
fun WhatsAppBubbleSettings() {
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    var bubble by remember { mutableStateOf(prefs.chatBubble) }
    // Seeded from Prefs once; onShowHidden clears the stored set and resets this count together.
    var hiddenCount by remember { mutableIntStateOf(prefs.hiddenChats.size) }
    var resumeTick by remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so the observer is removed and re-added if the owner changes, and
    // removed when the screen leaves.
    androidx.compose.runtime.DisposableEffect(lifecycle) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, e ->
            if (e == androidx.lifecycle.Lifecycle.Event.ON_RESUME) resumeTick++
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Recompute the setup steps each time the screen resumes.
    val steps = remember(resumeTick) {
        buildList {
            // At most one helper step is chosen, checked in order installed, outdated, chats; the
            // overlay step is added independently, so the list holds zero to two steps.
            when {
                !HelperState.installed(context) -> add(BubbleStep.InstallHelper)
                HelperState.outdated(context) -> add(BubbleStep.UpdateHelper)
                !HelperState.chats(context) -> add(BubbleStep.HelperChats)
            }
            if (!Settings.canDrawOverlays(context)) add(BubbleStep.Overlay)
        }
    }
    ChatBubbleCard(
        settings = bubble,
        steps = steps,
        hidden = hiddenCount,
        onChange = { s -> bubble = s; prefs.chatBubble = s },
        onStep = { step ->
            val intent: Intent? = when (step) {
                // A null intent launches nothing, and runCatching drops any exception thrown while
                // starting the activity.
                BubbleStep.InstallHelper, BubbleStep.UpdateHelper ->
                    Intent(Intent.ACTION_VIEW, Uri.parse(helperUrl))
                BubbleStep.HelperChats -> Link.helperSetupIntent(context)
                BubbleStep.Overlay ->
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
            }
            runCatching { intent?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
        },
        onPickTime = { isStart ->
            val cur = if (isStart) bubble.workStart else bubble.workEnd
            TimePickerDialog(context, { _, h, m ->
                val mins = h * 60 + m
                // Times are minutes after midnight: picking 9:30 stores 570, and reopening splits
                // it back into 570 / 60 = 9 and 570 % 60 = 30.
                val next = if (isStart) bubble.copy(workStart = mins) else bubble.copy(workEnd = mins)
                bubble = next; prefs.chatBubble = next
            }, cur / 60, cur % 60, false).show()
        },
        onShowHidden = { prefs.hiddenChats = emptySet(); hiddenCount = 0 },
        onOpenHelper = if (HelperState.installed(context)) ({
            // This button is passed only when the helper is installed at composition time;
            // otherwise null is passed instead.
            runCatching { Link.helperSetupIntent(context)?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
        }) else null,
    )
}

fun chatBubbleAvailable(ctx: Context): Boolean = true
