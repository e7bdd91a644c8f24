package com.talvevia.app.data

/**
 * The pure bits of call logging: deciding what a finished call means and what to do about it.
 *
 * No Android here, so every branch is checkable without a phone.
 */
object CallLogic {

    /** Anything this long or shorter is a ring with no conversation in it. */
    const val TALK_SECONDS = 5

    /** Whether a call was a conversation rather than a ring, judged by the length of the talk. */
    fun connected(c: PhoneCall): Boolean =
        (c.type == PhoneCallType.Incoming || c.type == PhoneCallType.Outgoing) &&
            c.durationSec > TALK_SECONDS

    /** What to call a call nobody talked on. */
    fun outcome(c: PhoneCall): CallOutcome =
        if (connected(c)) CallOutcome.Connected
        else if (c.type == PhoneCallType.Outgoing) CallOutcome.NoAnswer
        else CallOutcome.Missed

    /** "out" for an outgoing call, "in" for everything else. */
    fun direction(c: PhoneCall): String =
        if (c.type == PhoneCallType.Outgoing) "out" else "in"

    /**
     * Identifies a call by *when* it started and *who* was on it, so a second sighting of the
     * same call can be recognised. The time is cut to the second.
     */
    fun key(c: PhoneCall): String {
        // Integer division drops the milliseconds, so 12345678 and 12345999 both give 12345 and
        // the same key.
        val second = c.startedAtMs / 1000
        // Only the last ten digits count, so a number written with or without a country code or
        // punctuation gets the same key.
        return second.toString() + "-" + c.number.filter { it.isDigit() }.takeLast(10)
    }

    /** "45s", "14m 50s", "3h 20m". */
    fun duration(seconds: Int): String {
        // A negative length shows as "0s".
        val s = seconds.coerceAtLeast(0)
        if (s < 60) return "${s}s"
        if (s < 3600) return "${s / 60}m" + (if (s % 60 > 0) " ${s % 60}s" else "")
        // Hours drop the seconds: 12000 gives "3h 20m", and 3600 gives just "1h".
        return "${s / 3600}h" + (if ((s % 3600) / 60 > 0) " ${(s % 3600) / 60}m" else "")
    }

    /** One line that says everything important about a call. */
    fun summary(c: PhoneCall): String =
        when {
            connected(c) -> (if (c.type == PhoneCallType.Outgoing) "Outgoing" else "Incoming") +
                " · " + duration(c.durationSec)
            c.type == PhoneCallType.Outgoing -> "Outgoing · not answered"
            c.type == PhoneCallType.Rejected -> "Declined call"
            // Reached only for an incoming call of five seconds or less, since a longer one counts
            // as connected.
            c.type == PhoneCallType.Incoming -> "Incoming · ${duration(c.durationSec)}"
            else -> "Missed call"
        }

    /** What to do when a call ends. */
    sealed interface Action {
        /** Nothing to do. */
        data object Nothing : Action

        /** A call from one of ours, written down without asking. */
        data class LogQuietly(val lead: Lead) : Action

        /** A call from one of ours that a person was on; ask for a note. */
        data class LogAndAsk(val lead: Lead) : Action

        /** A real number with nothing behind it. Worth asking after. */
        data object OfferNewLead : Action
    }

    /**
     * @param found       who a number belongs to, if anyone.
     * @param ignored     a number we have been told to leave alone.
     * @param inContacts  already saved in the phone.
     */
    fun decide(
        c: PhoneCall,
        found: NumberLookup,
        s: CallSettings,
        ignored: Boolean,
        inContacts: Boolean,
    ): Action {
        // When off, nothing is logged, not even a call from a known lead.
        if (!s.enabled) return Action.Nothing

        val lead = found.lead
        // A known lead is handled before the ignored and contacts checks, so neither of those
        // stops it being logged.
        if (lead != null) {
            return if (connected(c) && s.askAfterLeadCalls) Action.LogAndAsk(lead)
            else Action.LogQuietly(lead)
        }

        // Someone else's lead is not ours to offer.
        if (found.taken) return Action.Nothing

        if (!s.offerNewNumbers || ignored) return Action.Nothing
        if (s.skipContacts && inContacts) return Action.Nothing

        // Only a number that cleans up can be offered.
        return if (PhoneUtils.clean(c.number) != null) Action.OfferNewLead else Action.Nothing
    }

    /** The key a number is found under: its last ten digits. */
    fun numberKey(phone: String): String = phone.filter { it.isDigit() }.takeLast(10)

    /**
     * The permissions still to be granted.
     *
     * @param full     whether the call log is wanted as well.
     * @param granted  which permissions are actually on.
     */
    fun missing(full: Boolean, s: CallSettings, granted: (CallPermission) -> Boolean): List<CallPermission> =
        buildList {
            add(CallPermission.Phone)
            if (full) add(CallPermission.CallLog)
            // Contacts is asked for only when numbers saved in the phone are actually being
            // skipped.
            if (full && s.offerNewNumbers && s.skipContacts) add(CallPermission.Contacts)
            add(CallPermission.Notifications)
            add(CallPermission.Overlay)
        }.filterNot(granted)

    /** Phone is required, and with [full] the call log too. */
    fun canRun(full: Boolean, missing: List<CallPermission>): Boolean =
        CallPermission.Phone !in missing &&
            (!full || CallPermission.CallLog !in missing)

    /**
     * Put a day's calls together.
     *
     * WhatsApp is left out of the count: a message is not a call.
     */
    fun stats(log: List<CallEntry>): Stats {
        // WhatsApp entries can never be the last call either. A connected entry with no duration
        // adds nothing to talk time.
        val calls = log.filterNot { it.isWhatsApp }
        val real = calls.filter { it.outcome == CallOutcome.Connected }
        return Stats(
            calls = calls.size,
            connected = real.size,
            talkSeconds = real.sumOf { it.duration ?: 0 },
            last = calls.maxByOrNull { it.createdAt },
        )
    }

    data class Stats(
        val calls: Int,
        val connected: Int,
        val talkSeconds: Int,
        val last: CallEntry?,
    )

    /** The heading a call gets, worked out from what is in it already. */
    fun title(e: CallEntry): String = when {
        /**
         * Checked first, so a WhatsApp entry never gets a call heading, whatever its outcome.
         */
        e.isWhatsApp -> "WhatsApp message"
        e.outcome == CallOutcome.Missed -> "Missed call"
        e.direction == "in" -> "Incoming call"
        e.direction == "out" -> "Outgoing call"
        else -> "Call"
    }
}
