/*
 * Shows a card after a phone call. The companion builders pack the call details and a mode into an
 * intent, and either start the activity directly or pass that intent to a notification. The
 * activity hands the intent to PopupHost, which reads the same extras back through the companion's
 * readers. PopupHost fetches the projects, and the lead when one is named, then switches a Stage
 * value between Loading, Ready, Failed and Done. Each save goes through one helper that sets busy
 * and error. A Done stage closes the card by itself after 2.2 seconds.
 */
package com.talvevia.app.calls

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talvevia.app.MainActivity
import com.talvevia.app.data.ApiException
import com.talvevia.app.data.Api
import com.talvevia.app.data.CallLogic
import com.talvevia.app.data.CallOutcome
import com.talvevia.app.data.Lead
import com.talvevia.app.data.PhoneCall
import com.talvevia.app.data.PhoneCallType
import com.talvevia.app.data.PhoneUtils
import com.talvevia.app.data.Prefs
import com.talvevia.app.ui.CallOutcomeForm
import com.talvevia.app.ui.LeadCallNoteCard
import com.talvevia.app.ui.NewNumberCard
import com.talvevia.app.ui.Palette
import com.talvevia.app.ui.PopupCard
import com.talvevia.app.ui.PopupDone
import com.talvevia.app.ui.SoftButton
import com.talvevia.app.ui.TalveViaTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The card shown over other apps after a call: ask the outcome, add a note to the lead's call,
 *  or offer to add a new number as a lead. Opened straight away when the app may draw over
 *  other apps, otherwise from the after-call notification. */
class CallPopupActivity : ComponentActivity() {

    /**
     * The notification is cancelled on every create, whether the card came from the notification
     * or was started directly.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The card is open, so the notification that offered it is done.
        CallNotify.cancel(this)
        // Back only finishes the card, so it never leads back to another screen from this
        // activity.
        onBackPressedDispatcher.addCallback(this) { finish() }
        setContent {
            TalveViaTheme {
                // A missing mode becomes an empty string, which PopupHost handles in its else
                // branch as the outcome form. The openLead callback starts MainActivity with the
                // lead id as a string extra and then closes the card.
                PopupHost(intent.getStringExtra(MODE).orEmpty(), intent, ::finish) { id ->
                    startActivity(Intent(this, MainActivity::class.java)
                        .putExtra("lead_id", id.toString())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    // Finishing here means the card does not stay over the lead screen that was
                    // just opened.
                    finish()
                }
            }
        }
    }

    /**
     * Each builder writes extras under keys that the readers below must use unchanged; a renamed
     * key silently falls back to that reader's default.
     */
    companion object {
        private const val MODE = "mode"

        /** An app-dialled call ended without call-log access: ask how it went. */
        fun askOutcome(ctx: Context, leadId: Int, seconds: Int, startedMs: Long) = show(
            ctx, "How did the call go?", "Log the outcome on the lead",
            card(ctx, "outcome").putExtra("lead_id", leadId).putExtra("seconds", seconds)
                .putExtra("started", startedMs),
        )

        /** A call with a lead was logged as [callId]: offer to add a note to it. */
        fun leadNote(ctx: Context, lead: Lead, callId: Int, summary: String) = show(
            ctx, "$summary · ${lead.name}", "Add a note or a follow-up",
            card(ctx, "lead_note").putExtra("lead_id", lead.id).putExtra("call_id", callId)
                .putExtra("summary", summary),
        )

        /** A call with a number that is no lead yet: offer to add it. */
        fun newNumber(ctx: Context, call: PhoneCall) = show(
            ctx, "${CallLogic.summary(call)} · ${PhoneUtils.display(call.number)}", "Add this number as a lead?",
            card(ctx, "new_number").putExtra("number", call.number).putExtra("type", call.type.name)
                .putExtra("duration", call.durationSec).putExtra("started", call.startedAtMs),
        )

        /**
         * Returns 0 when the extra is absent, and PopupHost treats 0 as "no lead". Only the
         * outcome and lead_note builders set it, so a new_number card never fetches a lead.
         */
        fun leadId(i: Intent): Int = i.getIntExtra("lead_id", 0)
        /**
         * Rebuilds the call that newNumber packed. A missing type falls back to Incoming. An
         * unknown type name makes valueOf throw IllegalArgumentException.
         */
        fun call(i: Intent): PhoneCall = PhoneCall(
            i.getStringExtra("number").orEmpty(),
            PhoneCallType.valueOf(i.getStringExtra("type") ?: PhoneCallType.Incoming.name),
            i.getIntExtra("duration", 0), started(i),
        )
        /**
         * An empty string when absent.
         */
        fun summary(i: Intent): String = i.getStringExtra("summary").orEmpty()
        /**
         * Defaults to 0 when the intent carries no call id, and that 0 is then passed to
         * updateCall.
         */
        fun callId(i: Intent): Int = i.getIntExtra("call_id", 0)
        /**
         * Seconds of the app-dialled call; 0 when absent.
         */
        fun seconds(i: Intent): Int = i.getIntExtra("seconds", 0)
        /**
         * Start time in milliseconds; 0 when absent, which turns the outcome key into "app-0".
         */
        fun started(i: Intent): Long = i.getLongExtra("started", 0L)

        /**
         * NEW_TASK is required because ctx need not be an Activity. Combined with CLEAR_TASK, it
         * clears the target task first, so a card left open from an earlier call is replaced
         * rather than stacked.
         */
        private fun card(ctx: Context, mode: String) = Intent(ctx, CallPopupActivity::class.java)
            .putExtra(MODE, mode)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        // Drawing over other apps also allows starting the card from the background; without it
        // the notification opens it.
        private fun show(ctx: Context, title: String, text: String, card: Intent) {
            // runCatching turns any exception from startActivity into a failure. Without the
            // overlay permission, or when the start throws, the same card intent goes to the
            // notification instead.
            if (Settings.canDrawOverlays(ctx) && runCatching { ctx.startActivity(card) }.isSuccess) return
            CallNotify.ask(ctx, title, text, card)
        }
    }
}

/** State flow of the overlay: load what we need, then present the right card. */
@Composable
fun PopupHost(mode: String, intent: Intent, close: () -> Unit, openLead: (Int) -> Unit) {
    // Prefs and Api are wrapped in remember so recomposition reuses one instance rather than
    // rebuilding them.
    val context = LocalContext.current
    val prefs = remember { Prefs(context) }
    val api = remember { Api(prefs) }
    val scope = rememberCoroutineScope()
    // Starts in Loading until the first effect below replaces it.
    var stage by remember { mutableStateOf<Stage>(Stage.Loading) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The lead a save created, so a save tapped again after a failed call log doesn't create it twice.
    var created by remember { mutableStateOf<Lead?>(null) }

    // What the overlay needs: the projects list, and the lead when the intent names one.
    LaunchedEffect(Unit) {
        // Projects are fetched before the lead, and both must succeed for Ready. Only an
        // ApiException becomes Failed, showing its message or the fallback text.
        try {
            val projects = api.projects()
            val leadId = CallPopupActivity.leadId(intent)
            // The lead detail is requested only for a positive id, so new_number cards make one
            // request.
            val lead = if (leadId > 0) api.leadDetail(leadId).lead else null
            stage = Stage.Ready(lead, projects)
        } catch (e: ApiException) {
            stage = Stage.Failed(e.message ?: "Something went wrong")
        }
    }

    // A finished state closes itself after a moment.
    LaunchedEffect(stage) {
        // The effect is keyed on stage, so it restarts on every change. If the stage moves away
        // from Done within the 2200 ms, the pending close is cancelled with it.
        if (stage is Stage.Done) {
            delay(2200)
            close()
        }
    }

    /** Runs a server call while marked busy; its result replaces the stage, a failure shows as the error. */
    fun save(block: suspend () -> Stage) {
        // Runs in the composition's scope. busy is set and the old error cleared before the block
        // starts. On success the block's Stage replaces the current one. On an ApiException the
        // stage stays put and only the error is set. busy is cleared in every case.
        scope.launch {
            busy = true
            error = null
            try {
                stage = block()
            } catch (e: ApiException) {
                error = e.message
            } finally {
                busy = false
            }
        }
    }

    // The backdrop's click handler is empty and shows no indication, so a tap outside the card
    // does nothing and does not close it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x8C000000))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Taps on the card are swallowed so they don't reach the backdrop.
        val noRipple = remember { MutableInteractionSource() }
        // Without this empty handler, taps on the card would fall through to the backdrop's
        // clickable.
        PopupCard(Modifier.clickable(interactionSource = noRipple, indication = null) { }) {
            // The new stage fades in over 220 ms while sliding up from a sixth of its height over
            // 260 ms. The old stage fades out over 120 ms.
            AnimatedContent(
                targetState = stage,
                transitionSpec = {
                    (
                        fadeIn(tween(220)) + slideInVertically(tween(260)) { it / 6 }
                    ) togetherWith fadeOut(tween(120))
                },
                label = "popup",
            ) { st ->
                when (st) {
                    // The fixed 180 dp height keeps the card from collapsing while nothing is
                    // loaded.
                    Stage.Loading -> Box(
                        Modifier.fillMaxWidth().height(180.dp),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(Modifier.size(28.dp), color = Palette.black, strokeWidth = 2.dp) }

                    is Stage.Failed -> Column(Modifier.fillMaxWidth().padding(24.dp)) {
                        // Loading failures land here, and the card stays open until Close is
                        // tapped; save failures show as the error on the form instead.
                        Text(
                            "Couldn't open this call",
                            style = MaterialTheme.typography.titleLarge,
                        )
                        // st.message is either the exception's message or the fallback text set in
                        // the loading effect.
                        Text(st.message, color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(14.dp))
                        // Close is the only way out of this stage apart from Back.
                        SoftButton("Close", close, Modifier.fillMaxWidth().height(50.dp))
                    }

                    is Stage.Done -> PopupDone(
                        st.title,
                        st.text,
                        st.leadId?.let { id -> { openLead(id) } },
                    )

                    is Stage.Ready -> when (mode) {
                        "new_number" -> {
                            val call = CallPopupActivity.call(intent)
                            if (st.projects.isEmpty()) {
                                // The stage is still Ready here, not Done, so the 2.2-second
                                // auto-close does not apply to this message.
                                PopupDone(
                                    "No project to add to",
                                    "Ask an admin for access to a project first.",
                                    null,
                                )
                            } else {
                                // The last project used is passed as the preselection only when it
                                // is positive; otherwise null is passed.
                                NewNumberCard(
                                    PhoneUtils.display(call.number),
                                    CallLogic.summary(call),
                                    st.projects,
                                    prefs.lastCallProject.takeIf { it > 0 },
                                    busy,
                                    error,
                                    { name, projectId, note, at ->
                                        save {
                                            // createLead runs only on the first save. A later
                                            // retry reuses the stored lead, so a second lead is
                                            // not created. The cleaned number is used, or the raw
                                            // number when clean returns null.
                                            val lead = created ?: api.createLead(
                                                projectId, name, PhoneUtils.clean(call.number) ?: call.number,
                                                email = "", city = "", status = null, custom = emptyMap(),
                                                source = "Phone call",
                                                assignToMe = true,
                                            ).also { created = it }
                                            // The chosen project is remembered for the next
                                            // new-number card only when one was picked.
                                            if (projectId != null) {
                                                prefs.lastCallProject = projectId
                                            }
                                            // The call log needs the new lead's id, so it must run
                                            // after createLead. If it throws, the lead already
                                            // exists but the stage does not become Done; saving
                                            // again logs the call on that lead.
                                            api.logPhoneCall(
                                                leadId = lead.id,
                                                outcome = CallLogic.outcome(call),
                                                direction = CallLogic.direction(call),
                                                duration = call.durationSec,
                                                key = CallLogic.key(call),
                                                note = note, status = null, remindAt = at,
                                            )
                                            // Only this Done carries a lead id, so only a new
                                            // lead's confirmation offers to open the lead.
                                            Stage.Done(
                                                "${lead.name} added",
                                                "The call is logged on the new lead",
                                                leadId = lead.id,
                                            )
                                        }
                                    },
                                    {
                                        // Ignoring makes no server call. It adds the number's key
                                        // to the stored ignored numbers and closes the card.
                                        prefs.ignoredNumbers =
                                            prefs.ignoredNumbers +
                                                CallLogic.numberKey(call.number)
                                        close()
                                    },
                                    close,
                                )
                            }
                        }

                        "lead_note" -> {
                            // The lead comes from the loading effect. Without a positive lead_id
                            // extra it is null, and the card shows nothing inside the Ready stage.
                            val lead = st.lead
                            if (lead != null) {
                                LeadCallNoteCard(
                                    lead,
                                    st.projects.firstOrNull { it.id == lead.projectId },
                                    CallPopupActivity.summary(intent),
                                    busy,
                                    error,
                                    { note, status, at ->
                                        save {
                                            // The note, status and follow-up time go onto the call
                                            // already logged under the id carried in the intent.
                                            api.updateCall(
                                                CallPopupActivity.callId(intent),
                                                note, status, at,
                                            )
                                            // The confirmation mentions the follow-up only when a
                                            // reminder time was chosen.
                                            Stage.Done(
                                                "Saved",
                                                if (at != null) {
                                                    "Note and follow-up added to ${lead.name}"
                                                } else {
                                                    "Note added to ${lead.name}"
                                                },
                                                null,
                                            )
                                        }
                                    },
                                    { openLead(lead.id) },
                                    close,
                                )
                            }
                        }

                        else -> {
                            // Handles the outcome mode and also any other or missing mode, which
                            // all show the outcome form.
                            val lead = st.lead
                            if (lead != null) {
                                // Seconds as passed by askOutcome; only a Connected outcome uses
                                // them.
                                val seconds = CallPopupActivity.seconds(intent)
                                CallOutcomeForm(
                                    lead,
                                    st.projects.firstOrNull { it.id == lead.projectId },
                                    busy,
                                    { outcome, note, status, at ->
                                        save {
                                            // The direction is always "out", matching the
                                            // app-dialled calls that askOutcome describes. Any
                                            // outcome other than Connected is logged with 0
                                            // seconds. The key uses the start time in whole
                                            // seconds, so a start of 90,500 ms gives "app-90", and
                                            // two saves for the same start share a key.
                                            api.logPhoneCall(
                                                leadId = lead.id,
                                                outcome = outcome,
                                                direction = "out",
                                                duration = if (outcome == CallOutcome.Connected) {
                                                    seconds
                                                } else {
                                                    0
                                                },
                                                key = "app-${CallPopupActivity.started(intent) / 1000}",
                                                note = note, status = status, remindAt = at,
                                            )
                                            // No lead id is passed, so this confirmation offers no
                                            // link to the lead and closes after the delay.
                                            Stage.Done(
                                                "Call saved",
                                                if (at != null) "Follow-up set for ${lead.name}" else "Logged on ${lead.name}",
                                                null,
                                            )
                                        }
                                    },
                                    close,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
