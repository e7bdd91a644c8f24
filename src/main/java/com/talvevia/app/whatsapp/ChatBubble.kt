/*
 * Puts a small round Compose view in its own overlay window at the top right of the screen and
 * takes it away again. show builds the window parameters and a lifecycle and saved-state owner for
 * the ComposeView, adds the window, and only then records view and owner. hide removes both and
 * clears them, so show can run again. Touches on the circle go to touch, which either moves the
 * window up or down through the shared LayoutParams and stores the height in prefs, or calls onTap
 * or onHere on release. markLead flips a Compose state that redraws the green dot.
 */
package com.talvevia.app.whatsapp

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.talvevia.app.calls.CallerOverlay
import com.talvevia.app.data.Prefs
import com.talvevia.app.ui.LogoMark
import com.talvevia.app.ui.Palette
import kotlin.math.abs

/**
 * The TalveVia bubble floating at the edge of a WhatsApp chat. Tap opens the chat card, a long
 * press hides it in this chat (on release), dragging moves it up or down (the height is remembered). A green
 * dot shows that the chat is already a lead.
 */
class ChatBubble(
    private val ctx: Context,
    private val prefs: Prefs,
    private val onTap: () -> Unit,
    private val onHere: () -> Unit,
) {
    private val wm = ctx.getSystemService(WindowManager::class.java)
    /**
     * Compose state, so markLead redraws the dot without rebuilding the view or window.
     */
    private val isLead = mutableStateOf(false)
    /**
     * Non-null only while the window is attached; show uses it as its "already shown" check, and
     * touch needs it to move the window.
     */
    private var view: ComposeView? = null
    private var owner: CallerOverlay.OverlayOwner? = null

    @OptIn(ExperimentalComposeUiApi::class)
    fun show() {
        // A second show while shown does nothing, so only one bubble window exists per instance.
        if (view != null) return
        val dm = ctx.resources.displayMetrics
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.END
            // With TOP gravity y is the offset from the top edge; a stored value below zero counts
            // as unset, so -1 on a 2400 px tall screen gives 800.
            y = prefs.chatBubbleY.takeIf { it >= 0 } ?: (dm.heightPixels / 3)
        }
        // The owner is started before the content is set, so the ComposeView has a running
        // lifecycle when it is attached.
        val o = CallerOverlay.OverlayOwner().also { it.start() }
        val v = ComposeView(ctx).apply {
            setViewTreeLifecycleOwner(o)
            setViewTreeSavedStateRegistryOwner(o)
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            setContent {
                // The touch filter returns true, so the Box consumes every event, and touch
                // changes the same lp object that was added to the window.
                Box(
                    Modifier
                        .padding(8.dp)
                        .size(52.dp)
                        .shadow(6.dp, CircleShape)
                        .clip(CircleShape)
                        .background(Palette.white)
                        .pointerInteropFilter { touch(lp, it); true },
                    contentAlignment = Alignment.Center,
                ) {
                    LogoMark(30.dp)
                    if (isLead.value) {
                        Box(Modifier.align(Alignment.TopEnd).padding(6.dp).size(10.dp).clip(CircleShape).background(Palette.green))
                    }
                }
            }
        }
        // If adding the window throws, the owner is stopped and the fields stay null, so a later
        // show can try again.
        if (runCatching { wm.addView(v, lp) }.isFailure) { o.stop(); return }
        view = v; owner = o
    }

    fun hide() {
        // Safe to call when nothing is shown; a failing removal is ignored and the fields are
        // cleared anyway.
        view?.let { runCatching { wm.removeView(it) } }
        owner?.stop()
        view = null; owner = null
    }

    fun markLead(on: Boolean) { isLead.value = on }

    // Screen positions, not the bubble's own, since the window moves under the finger. A touch
    // that didn't move is a tap, or a long press when held.
    private var downY = 0f
    /**
     * rawY of the last applied move, so each move adds only the step since then.
     */
    private var lastY = 0f
    /**
     * Once set it stays true until the next DOWN, so an UP after a drag fires neither callback.
     */
    private var dragging = false

    private fun touch(lp: WindowManager.LayoutParams, e: MotionEvent) {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downY = e.rawY; lastY = e.rawY; dragging = false }
            MotionEvent.ACTION_MOVE -> {
                // Measured from the down point, not the last move: with a slop of 24 px, a finger
                // 10 px away is still a tap.
                if (abs(e.rawY - downY) > ViewConfiguration.get(ctx).scaledTouchSlop) dragging = true
                val v = view
                if (dragging && v != null) {
                    // With y 500, lastY 900 and rawY 930, y becomes 530, clamped between 0 and the
                    // screen height minus the bubble height. The upper bound is floored at 0.
                    lp.y = (lp.y + (e.rawY - lastY).toInt())
                        .coerceIn(0, (ctx.resources.displayMetrics.heightPixels - v.height).coerceAtLeast(0))
                    lastY = e.rawY
                    runCatching { wm.updateViewLayout(v, lp) }
                    // The height is saved on every move step, not only on release.
                    prefs.chatBubbleY = lp.y
                }
            }
            MotionEvent.ACTION_UP -> if (!dragging) {
                // The hold time runs from down to up; with a 500 ms timeout, a 600 ms press calls
                // onHere and a 200 ms one calls onTap.
                if (e.eventTime - e.downTime >= ViewConfiguration.getLongPressTimeout()) onHere() else onTap()
            }
        }
    }
}
