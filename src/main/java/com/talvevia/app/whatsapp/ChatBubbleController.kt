package com.talvevia.app.whatsapp

import android.content.Context
import android.provider.Settings
import android.widget.Toast
import com.talvevia.app.data.Api
import com.talvevia.app.data.CallOutcome
import com.talvevia.app.data.ChatLogic
import com.talvevia.app.data.ChatTarget
import com.talvevia.app.data.Lead
import com.talvevia.app.data.Prefs
import java.time.LocalDateTime
import java.util.LinkedHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The chat bubble's state machine and send logger. One instance per process; it receives
 * opened / closed / changed / sent events and owns the bubble window and the short-lived
 * per-chat lead cache.
 */
object ChatBubbleController {

    // Resolve results are cached briefly so repeated events for the same chat don't
    // trigger a new resolve each time.
    private const val CACHE_TTL_MS = 600_000L

    private var target: ChatTarget? = null
    private var lead: Lead? = null
    private var leadFor: String? = null
    private var cardOpen = false
    private var bubble: ChatBubble? = null
    private val cache = LinkedHashMap<String, Pair<Lead?, Long>>()
    /**
     * Coroutines resume on the main thread, so cache and state are only touched there.
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** A chat was opened. The same chat re-reporting open only refreshes the bubble. */
    fun opened(ctx: Context, t: ChatTarget) {
        val app = ctx.applicationContext
        if (t.key != target?.key) {
            target = t
            lead = null
            leadFor = null
            // Clears the dot at once so the previous chat's lead doesn't show while this chat
            // resolves.
            bubble?.markLead(false)
            if (canShow(app, t)) find(app, t)
        }
        refresh(app)
    }

    /** Leaving a chat hides the bubble until a new open arrives. */
    fun closed() {
        target = null
        lead = null
        leadFor = null
        bubble?.hide()
    }

    /** Card opened: the bubble hides until cardClosed. */
    fun cardOpened() {
        cardOpen = true
        bubble?.hide()
    }

    /** Card closed: the bubble may be shown again for the open chat. */
    fun cardClosed(ctx: Context) {
        cardOpen = false
        refresh(ctx.applicationContext)
    }

    /** The card recorded something. Invalidate that chat's cached result; re-resolve if
     *  it's the open chat. */
    fun changed(ctx: Context, key: String) {
        cache.remove(key)
        val t = target ?: return
        if (t.key == key) find(ctx.applicationContext, t)
    }

    /** A message was sent: log WhatsApp activity on the open chat's lead without opening the
     *  card. Only the already resolved lead is used (never a fresh search). */
    fun sent(ctx: Context) {
        val app = ctx.applicationContext
        val prefs = Prefs(app)
        val cfg = prefs.chatBubble
        val l = lead ?: return
        if (!cfg.enabled || !cfg.logSends) return
        // Guards against logging to a lead that was resolved for a different chat.
        if (leadFor != target?.key) return
        if (prefs.token == null) return
        val now = System.currentTimeMillis()
        if (!ChatLogic.shouldLogSend(prefs.lastSendLogged(l.id), now)) return
        // Optimistic stamp; a failed POST is forgiven by un-stamping.
        prefs.setSendLogged(l.id, now)
        scope.launch {
            try {
                Api(prefs).logCall(l.id, CallOutcome.WhatsApp)
            } catch (e: Exception) {
                prefs.setSendLogged(l.id, 0L)
            }
        }
    }

    private fun canShow(ctx: Context, t: ChatTarget): Boolean {
        val prefs = Prefs(ctx)
        val cfg = prefs.chatBubble
        return cfg.enabled &&
            prefs.token != null &&
            Settings.canDrawOverlays(ctx) &&
            ChatLogic.inWorkHours(cfg, LocalDateTime.now()) &&
            t.key !in prefs.hiddenChats
    }

    private fun refresh(ctx: Context) {
        val t = target
        if (t == null || cardOpen || !canShow(ctx, t)) {
            bubble?.hide()
            return
        }
        // Created once and reused. The callbacks capture the application context.
        val b = bubble ?: ChatBubble(
            ctx,
            Prefs(ctx),
            onTap = { openCard(ctx) },
            onHere = { hideHere(ctx) },
        ).also { bubble = it }
        b.show()
        b.markLead(lead != null && leadFor == t.key)
    }

    /** Resolve the chat, cache, and (if it's still the open chat) update the bubble's dot.
     *  A resolve for a chat we've left never touches the lead state. */
    private fun find(ctx: Context, t: ChatTarget) {
        val now = System.currentTimeMillis()
        // An entry is reused for 10 minutes (600,000 ms). A cached null, meaning no lead was
        // found, is also reused.
        val cached = cache[t.key]?.takeIf { now - it.second < CACHE_TTL_MS }
        if (cached != null) {
            lead = cached.first
            leadFor = t.key
            bubble?.markLead(cached.first != null)
            return
        }
        scope.launch {
            val result = try {
                ChatResolver(ctx, Api(Prefs(ctx))).resolve(t)
            } catch (e: Exception) {
                // On failure nothing is cached and the lead stays null; a later open or change
                // tries again.
                return@launch
            }
            cache[t.key] = result.lead to System.currentTimeMillis()
            // The map keeps insertion order, so the first key is the oldest stored entry; this
            // caps the cache at 50 chats.
            while (cache.size > 50) cache.remove(cache.keys.first())
            // Compared by key, so a result that arrives after the user moved to another chat is
            // cached but never shown.
            if (target?.key == t.key) {
                lead = result.lead
                leadFor = t.key
                bubble?.markLead(result.lead != null)
            }
        }
    }

    private fun openCard(ctx: Context) {
        val t = target ?: return
        cardOpened()
        // Passes null unless the lead belongs to this chat.
        val knownLead = lead?.takeIf { leadFor == t.key }?.id
        ChatCardActivity.open(ctx, t, knownLead)
    }

    private fun hideHere(ctx: Context) {
        val t = target ?: return
        val prefs = Prefs(ctx)
        prefs.hiddenChats = prefs.hiddenChats + t.key
        bubble?.hide()
        Toast.makeText(ctx, "TalveVia hidden in this chat. Bring it back in Settings.",
            Toast.LENGTH_SHORT).show()
    }
}
