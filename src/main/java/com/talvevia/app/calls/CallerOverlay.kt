package com.talvevia.app.calls

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.talvevia.app.MainActivity
import com.talvevia.app.data.Api
import com.talvevia.app.data.ApiException
import com.talvevia.app.data.CallLogic
import com.talvevia.app.data.CallerInfo
import com.talvevia.app.data.CallerLogic
import com.talvevia.app.data.LeadDetail
import com.talvevia.app.data.Prefs
import com.talvevia.app.ui.CallerCard
import com.talvevia.app.ui.TalveViaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Pop-up card for an incoming call. On a call we fetch the lead (lookupNumber) and the lead's
 * card; the card can be expanded, the lead opened, the card closed or dragged up/down by its
 * handle (the position is remembered). After the call the card is marked as finished. ComposeView
 * lives outside an Activity, so we give it its own LifecycleOwner + SavedStateRegistryOwner.
 */
object CallerOverlay {

    private var view: ComposeView? = null
    private var params: WindowManager.LayoutParams? = null
    private var owner: OverlayOwner? = null
    private var current: String? = null
    /** The part of a pixel the handle has been dragged and the card not yet moved. */
    private var dragRest = 0f
    private val info = mutableStateOf<CallerInfo?>(null)
    private val expanded = mutableStateOf(false)
    private val over = mutableStateOf(false)
    private const val FULL_WAIT_MS = 1_800L   // wait for the lead card before showing (if late, show without it and fill it in later)
    private val recent = LinkedHashMap<String, Pair<Long, LeadDetail>>()   // cache for repeat calls

    /** Whether it may be shown at all (toggles + overlay permission + token). */
    fun allowed(ctx: Context): Boolean {
        val cs = Prefs(ctx).callSettings
        return cs.enabled && cs.callerId && CallSetup.everyCall(ctx) &&
            Settings.canDrawOverlays(ctx) && Prefs(ctx).token != null
    }

    /** Incoming: show the card right away, and the lead profile once it has loaded. */
    suspend fun ringing(ctx: Context, number: String) {
        val key = CallLogic.numberKey(number)
        // Keys shorter than 6 characters are ignored and never shown.
        if (key.length < 6) return
        // the same number is already on screen and the call has not ended, so do nothing
        val fresh = withContext(Dispatchers.Main) {
            // State here is read and written only on Main, so a second ringing call sees the first
            // one's key. An over card for the same number is replaced.
            if (current == key && !over.value) false
            else {
                hideNow(ctx)
                current = key
                true
            }
        }
        if (!fresh) return
        val api = Api(Prefs(ctx))
        // a repeat number (within 30 min) comes from the cache: the full card right away
        val cached = synchronized(recent) {
            // Expired entries are skipped but not removed. They leave only through the size cap
            // below or by being overwritten.
            recent[key]?.takeIf { System.currentTimeMillis() - it.first < RECENT_MS }?.second
        }
        if (cached != null) withContext(Dispatchers.Main) {
            if (current == key) { info.value = CallerLogic.info(cached, now()); show(ctx) }
        }
        // Only ApiException is swallowed. A timeout after 8 s also yields null; other exceptions
        // reach the caller.
        val found = try { withTimeoutOrNull(8_000) { api.lookupNumber(number, true) } } catch (e: ApiException) { null }
        val lead = found?.lead
        if (lead == null) {   // not our lead: quietly back off (only if there is nothing to show)
            // A card already shown from cache stays up. Otherwise current is cleared so the same
            // number can trigger again.
            withContext(Dispatchers.Main) { if (current == key && cached == null) current = null }
            return
        }
        // lead card: if it has arrived, show it right away; if it is late, fill it in later
        var detail: LeadDetail? = found?.detail
        // With a cached card on screen there is no reason to hold the card back, so the bounded
        // wait is skipped.
        if (detail == null && cached == null) detail = try { withTimeoutOrNull(FULL_WAIT_MS) { api.leadDetail(lead.id) } } catch (e: ApiException) { null }
        withContext(Dispatchers.Main) {
            // Another number took over, or the card was closed (hideNow clears current).
            if (current != key) return@withContext
            // Order: fresh detail, then cached detail, then a lead-only card passed false.
            info.value = detail?.let { CallerLogic.info(it, now()) }
                ?: (cached?.let { CallerLogic.info(it, now()) } ?: CallerLogic.info(
                    LeadDetail(lead, emptyList(), emptyList(), emptyList()), now(), false))
            show(ctx)                                        // show right away, without waiting
        }
        // the card did not arrive within the limit; still wait for it and fill in the profile
        if (detail == null) {
            // No timeout here; this waits as long as the request takes.
            detail = try { api.leadDetail(lead.id) } catch (e: ApiException) { null }
            withContext(Dispatchers.Main) {
                // If the fetch failed, the shown data is kept and only complete is set to true.
                if (current == key) info.value = detail?.let { CallerLogic.info(it, now()) } ?: info.value?.copy(complete = true)
            }
        }
        detail?.let { synchronized(recent) {                  // remember the card for a repeat call
            recent[key] = System.currentTimeMillis() to it
            // Insertion-ordered map: the first key is the oldest inserted. Re-putting an existing
            // key keeps its old position, so this caps at 20 by insert age, not by last use.
            while (recent.size > 20) recent.remove(recent.keys.first())
        } }
    }

    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private const val RECENT_MS = 30 * 60 * 1000L             // 30 min: the "repeat" number window

    /** Call ended: mark the card as finished; it stays on screen. */
    suspend fun ended(ctx: Context) {
        // There is no auto-hide timer; the card stays until closed or replaced.
        withContext(Dispatchers.Main) { if (current != null) over.value = true }   // no auto timer
    }

    @Suppress("DEPRECATION")   // FLAG_SHOW_WHEN_LOCKED: the card shows even over the lock screen
    private fun show(ctx: Context) {
        // Shown once per card; later content changes arrive through the info state and recompose.
        if (view != null) return                                  // already shown
        val app = ctx.applicationContext
        val wm = app.getSystemService(WindowManager::class.java)
        // the maximum height of the expanded card is 50% of the screen
        val dm = app.resources.displayMetrics
        // For example, 2400 px at density 3 is 800 dp, so the limit is 400 dp.
        val maxExpandedDp = (dm.heightPixels / dm.density * 0.5f).dp
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP                     // card at the top
            // restore the remembered position, otherwise use a small offset from the top
            y = Prefs(app).callerCardY.takeIf { it >= 0 } ?: (44 * dm.density).toInt()
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            windowAnimations = android.R.style.Animation_Toast
        }
        val lifecycleOwner = OverlayOwner().also { it.start() }
        val v = ComposeView(app).apply {
            // ComposeView lives outside an Activity, so give it the owners it needs
            setViewTreeLifecycleOwner(lifecycleOwner)
            setViewTreeSavedStateRegistryOwner(lifecycleOwner)
            // Removing the view from the window disposes its composition.
            setViewCompositionStrategy(androidx.compose.ui.platform.ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            setContent {
                TalveViaTheme {
                    info.value?.let { ui ->
                        CallerCard(ui, expanded.value, { expanded.value = it }, { hideNow(app) },
                            { openLead(app, ui.lead.id) }, maxExpandedDp, { dy -> move(app, dy) },
                            over = over.value)
                    }
                }
            }
        }
        // window not added (no permission etc.): no crash; roll back state and quietly show nothing
        val added = runCatching { wm.addView(v, lp) }.isSuccess
        // The owner is destroyed. view stays null, so a later show can try again.
        if (!added) { lifecycleOwner.stop(); return }
        view = v; owner = lifecycleOwner; params = lp
    }

    /** Card handle: move up/down + remember the position. */
    private fun move(ctx: Context, dy: Float) {
        val v = view ?: return; val lp = params ?: return
        // For example, 2400 − 600 = 1800 px. A card taller than the screen clamps to 0.
        val sh = ctx.resources.displayMetrics.heightPixels - v.height   // bottom limit: screen height minus card height
        // The fraction left over is carried to the next step, so a slow drag still moves the card.
        val total = dy + dragRest; dragRest = total - total.toInt()
        lp.y = (lp.y + total.toInt()).coerceIn(0, sh.coerceAtLeast(0))
        // The view may already be detached.
        runCatching { ctx.getSystemService(WindowManager::class.java).updateViewLayout(v, lp) }
        // Written on every drag step, not only when the drag ends.
        Prefs(ctx).callerCardY = lp.y
    }

    /** Tap on the banner: close the banner and open the lead (MainActivity, extra lead_id). */
    private fun openLead(ctx: Context, leadId: Int) {
        // The card is removed before the activity starts.
        hideNow(ctx)
        runCatching {
            ctx.startActivity(Intent(ctx, MainActivity::class.java)
                .putExtra("lead_id", leadId.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
    }

    private fun hideNow(ctx: Context) {
        view?.let { runCatching { ctx.applicationContext.getSystemService(WindowManager::class.java).removeView(it) } }
        owner?.stop()
        // Clearing current lets the same number show again.
        view = null; owner = null; params = null; current = null
        info.value = null; expanded.value = false; over.value = false
    }

    /** A minimal LifecycleOwner + SavedStateRegistryOwner for a ComposeView outside an Activity. */
    internal class OverlayOwner : LifecycleOwner, SavedStateRegistryOwner {
        private val registry = LifecycleRegistry(this)
        private val saved = SavedStateRegistryController.create(this)
        override val lifecycle: Lifecycle get() = registry
        override val savedStateRegistry: SavedStateRegistry get() = saved.savedStateRegistry
        /**
         * The saved-state restore must come before ON_CREATE.
         */
        fun start() { saved.performRestore(null); registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE); registry.handleLifecycleEvent(Lifecycle.Event.ON_START); registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME) }
        /**
         * Skipped if the owner was never started or is already destroyed, so repeated calls are
         * harmless.
         */
        fun stop() { if (registry.currentState != Lifecycle.State.DESTROYED && registry.currentState != Lifecycle.State.INITIALIZED) registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY) }
    }

    /**
     * Epoch seconds, not milliseconds.
     */
    private fun now() = java.time.Instant.now().epochSecond
}
