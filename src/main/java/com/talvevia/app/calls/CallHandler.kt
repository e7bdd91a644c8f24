/*
 * Decides what happens after a phone call ends, reached either from the system call-end broadcast
 * (callEnded) or from a Helper report (fromHelper). Both entry points need calls enabled and a
 * token. Both skip calls already covered by prefs.lastCallHandledMs, and both clear the stored
 * appCall marker for outgoing calls. handle then looks the number up through the API, works out
 * the ignored and in-contacts flags, and lets CallLogic.decide pick whether to log the call, open
 * a popup or do nothing. Only API errors with status 0 produce a failure notification.
 */
package com.talvevia.app.calls

import android.content.Context
import com.talvevia.app.data.Api
import com.talvevia.app.data.ApiException
import com.talvevia.app.data.CallLogic
import com.talvevia.app.data.CallSettings
import com.talvevia.app.data.Lead
import com.talvevia.app.data.PhoneCall
import com.talvevia.app.data.PhoneCallType
import com.talvevia.app.data.Prefs
import com.talvevia.app.helper.HelperState
import kotlinx.coroutines.delay

/**
 * One call has ended — decide what to do with it: log it to the lead's history, or offer to
 * create a lead for the number.
 *
 * There are two signals — the call-end broadcast and the Helper. With call-log access the
 * call log is read; without it the Helper or the app's own call marker is used.
 * lastCallHandledMs keeps the same call from being handled twice.
 */
class CallHandler(private val ctx: Context) {

    /**
     * Both entry points read and write the same stored state here: settings, token, appCall
     * marker, lastCallHandledMs and ignored numbers.
     */
    private val prefs = Prefs(ctx)
    private val api = Api(prefs)

    /** System broadcast: the call has ended, talked for talkedMs. */
    suspend fun callEnded(talkedMs: Long, endedAtMs: Long) {
        val settings = prefs.callSettings
        if (!settings.enabled || prefs.token == null) return
        delay(1500)                              // let the call log write itself

        // Without call-log access, if the Helper is already reporting calls, stay silent to
        // avoid duplicating them.
        if (!CallSetup.canReadCallLog(ctx) && HelperState.calls(ctx)) return

        // Drop the marker if it is more than three hours older than the call end (or lies in
        // the future) — it belongs to a different call.
        val appCall = prefs.appCall?.takeIf {
            // Example: marker at 10:00, call ends 12:30, elapsed 9,000,000 ms, within 10,800,000,
            // so kept; an end before the marker gives a negative value and drops it.
            val elapsed = endedAtMs - it.second
            elapsed in 0..(3 * 3600_000L)
        }

        // No access to the call log — work from the app's call marker.
        if (!CallSetup.canReadCallLog(ctx)) {
            if (appCall != null) {
                // Cleared before asking, so a later broadcast does not raise the outcome question
                // for the same marker again; 65,900 ms of talk becomes 65 seconds.
                prefs.appCall = null
                CallPopupActivity.askOutcome(
                    ctx, appCall.first, (talkedMs / 1000).toInt(), appCall.second
                )
            }
            return
        }

        // A null result ends handling without touching lastCallHandledMs.
        val call = CallReader.latest(ctx, prefs.lastCallHandledMs) ?: return

        // A call-log entry that ended more than 10 minutes before this broadcast belongs to an
        // earlier call.
        if (call.startedAtMs + call.durationSec * 1000L < endedAtMs - 600_000L) return
        // Stamped before the network work in handle, so a repeat signal for the same start time is
        // skipped even if logging later fails.
        prefs.lastCallHandledMs = call.startedAtMs
        // An incoming call leaves the marker in place.
        if (appCall != null && call.type == PhoneCallType.Outgoing) prefs.appCall = null
        handle(call, settings)
    }

    /** The Helper saw a call; with no call-log permission it's the only settled source. */
    suspend fun fromHelper(call: PhoneCall, inContacts: Boolean) {
        val settings = prefs.callSettings
        if (!settings.enabled || prefs.token == null) return
        if (CallSetup.canReadCallLog(ctx)) return    // the call-log path is primary here

        // Skip calls already handled.
        if (call.startedAtMs <= prefs.lastCallHandledMs) return
        prefs.lastCallHandledMs = call.startedAtMs
        if (prefs.appCall != null && call.type == PhoneCallType.Outgoing) {
            prefs.appCall = null
        }
        handle(call, settings, inContacts)
    }

    /**
     * helperInContacts is null on the call-log path, where contacts are queried here instead.
     */
    private suspend fun handle(call: PhoneCall, settings: CallSettings, helperInContacts: Boolean? = null) {
        val lookup = try {
            api.lookupNumber(call.number)
        } catch (e: ApiException) {
            // No lookup answer — tell the user only when there is no connection.
            if (e.status == 0) CallNotify.failed(ctx, call)
            // Any ApiException stops handling, so no action is taken without a lookup.
            return
        }
        val ignored = CallLogic.numberKey(call.number) in prefs.ignoredNumbers
        // Only asked for a number with no lead; when the Helper reported the call it already
        // knows whether the number is in the contacts.
        val inContacts = lookup.lead == null && settings.skipContacts &&
            (helperInContacts ?: CallReader.inContacts(ctx, call.number))
        when (val action = CallLogic.decide(call, lookup, settings, ignored, inContacts)) {
            is CallLogic.Action.LogQuietly -> {
                // A null entry id means logging failed, so no success note is shown.
                val entryId = log(action.lead, call)
                if (entryId != null) CallNotify.logged(ctx, action.lead, CallLogic.summary(call))
            }
            is CallLogic.Action.LogAndAsk -> {
                val entryId = log(action.lead, call)
                if (entryId != null) {
                    // The popup gets the new entry id so the note can attach to that history
                    // entry.
                    CallPopupActivity.leadNote(ctx, action.lead, entryId, CallLogic.summary(call))
                }
            }
            CallLogic.Action.OfferNewLead -> CallPopupActivity.newNumber(ctx, call)
            CallLogic.Action.Nothing -> {}
        }
    }

    /**
     * Returns the entry id from api.logPhoneCall, or null when the API throws.
     */
    private suspend fun log(lead: Lead, call: PhoneCall): Int? = try {
        api.logPhoneCall(
            lead.id, CallLogic.outcome(call), CallLogic.direction(call),
            call.durationSec, CallLogic.key(call)
        )
    } catch (e: ApiException) {
        if (e.status == 0) CallNotify.failed(ctx, call, lead.name)
        null
    }
}
