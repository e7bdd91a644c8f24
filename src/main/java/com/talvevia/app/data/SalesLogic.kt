package com.talvevia.app.data

import java.time.LocalDateTime
import java.time.ZoneId

/**
 * The pure, Android-free decision rules behind Call mode and notes. The UI composes these.
 * Nothing here touches the network or the clock.
 */
object SalesLogic {

    /** SLA choices offered in settings. `null` is "Off". */
    val SLA_CHOICES: List<Int?> = listOf(null, 5, 10, 15, 30, 60)

    /** How long a lead sat waiting, in plain words. */
    fun waitingLabel(seconds: Long): String {
        // Integer division floors the value: 59 s is "just now" and 119 s is "1 min".
        val m = seconds / 60
        return when {
            m < 1 -> "just now"
            m < 60 -> "$m min"
            // 125 min gives "2 h 5 min" and 120 min gives "2 h". Days drop leftover hours: 1500
            // min gives "1 day", 2880 min gives "2 days".
            m < 60 * 24 -> "${m / 60} h" + if (m % 60 > 0) " ${m % 60} min" else ""
            else -> "${m / 60 / 24} day" + if (m / 60 / 24 == 1L) "" else "s"
        }
    }

    /**
     * How urgent a waiting lead is, against the workspace's SLA.
     *
     *  - [Urgency.Fresh]: inside the first half of the SLA.
     *  - [Urgency.Soon]: past half, still inside the SLA.
     *  - [Urgency.Late]: over the SLA, the one that should be called now.
     *
     * With no SLA, 15 minutes is the "Late" line.
     */
    enum class Urgency { Fresh, Soon, Late }

    fun urgency(seconds: Long, slaMinutes: Int?): Urgency {
        // With an SLA of 10, the target is 600 s: Soon from 300 s, Late from 600 s. An SLA of 0
        // makes every lead Late, because seconds >= 0.
        val target = (slaMinutes ?: 15) * 60L
        return when {
            seconds >= target -> Urgency.Late
            seconds >= target / 2 -> Urgency.Soon
            else -> Urgency.Fresh
        }
    }

    // ---- Outcome becomes a status ----------------------------------------------------------

    /**
     * The status this call should move the lead to, or null for "leave it".
     *
     * Only the clear-cut cases act. A call that did not connect never touches status, and a
     * connected call only moves a lead out of the entry stage. Wrong number maps to "invalid" and
     * not-interested to "not_interested" when the project has those columns; without them, to "lost".
     */
    fun suggestedStatus(outcome: CallOutcome, project: Project?, current: String): String? {
        val pipeline = project?.pipeline ?: emptyList()
        return when (outcome) {
            CallOutcome.Connected -> {
                // Only promote out of the entry stage; a lead that is already further along stays.
                val entry = pipeline.firstOrNull()?.key
                // An empty pipeline gives a null entry, which never equals the non-null current. A
                // one-stage pipeline has no second key, so nothing moves.
                if (entry == current) pipeline.getOrNull(1)?.key else null
            }
            CallOutcome.NotInterested, CallOutcome.WrongNumber -> {
                // If the wanted column is missing, this falls back to "lost". takeIf returns null
                // when the lead is already there, so no no-op change is suggested.
                val wanted = if (outcome == CallOutcome.NotInterested) "not_interested" else "invalid"
                (pipeline.firstOrNull { it.key == wanted }?.key
                    ?: pipeline.firstOrNull { it.key == "lost" }?.key)?.takeIf { it != current }
            }
            else -> null // Any other outcome: no status change.
        }
    }

    // ---- Follow-up presets -----------------------------------------------------------------

    /** The follow-up a call outcome most plausibly wants, preselected but always editable. */
    fun suggestedFollowUp(outcome: CallOutcome): FollowUp = when (outcome) {
        CallOutcome.Connected -> FollowUp.Tomorrow
        CallOutcome.NoAnswer -> FollowUp.In3h
        CallOutcome.Busy -> FollowUp.In1h
        else -> FollowUp.None
    }

    enum class FollowUp(val label: String) {
        None("No follow-up"),
        In1h("In 1 hour"),
        In3h("In 3 hours"),
        Tomorrow("Tomorrow 10 AM"),
        In2Days("In 2 days"),
    }

    /**
     * Resolve a preset to a concrete instant (epoch seconds), relative to [now] in [zone].
     * Returns null for [FollowUp.None]. "Tomorrow" and "In 2 days" land on 10:00 that day.
     */
    fun followUpAt(choice: FollowUp, now: LocalDateTime, zone: ZoneId): Long? {
        val at: LocalDateTime = when (choice) {
            FollowUp.None -> return null
            FollowUp.In1h -> now.plusHours(1)
            FollowUp.In3h -> now.plusHours(3)
            FollowUp.Tomorrow -> now.toLocalDate().plusDays(1).atTime(10, 0)
            FollowUp.In2Days -> now.toLocalDate().plusDays(2).atTime(10, 0)
        }
        // Zeroing seconds and nanos puts presets on whole minutes: 14:37:42 plus 1 h gives
        // 15:37:00. atZone moves a time in a DST gap forward, and picks the earlier offset in an
        // overlap.
        return at.withSecond(0).withNano(0).atZone(zone).toEpochSecond()
    }

    // ---- Parsing a call note ---------------------------------------------------------------

    /**
     * "Call: no answer — rang twice" becomes ("No answer", "rang twice"). Anything after " · " in
     * the head is dropped, and a note without " — " gets an empty rest.
     */
    fun parseCallNote(body: String): Pair<String, String> {
        // Only the first " — " splits the note; later ones stay in rest. Example: "Call: busy ·
        // 2nd try — later" becomes ("Busy", "later").
        val head = body.substringBefore(" — ").substringBefore(" · ")
        val rest = if (body.contains(" — ")) body.substringAfter(" — ") else ""
        val outcome = head.removePrefix("Call: ").replaceFirstChar { it.uppercase() }
        return outcome to rest
    }

    /**
     * The standard call outcome a note records, if it records one. The head of the note is matched
     * against the outcome labels; a note starting with "Messaged on WhatsApp" counts as
     * [CallOutcome.WhatsApp]. Anything else returns null.
     */
    fun outcomeOf(body: String): CallOutcome? {
        // The label match runs first, so the WhatsApp prefix is only checked when the head names
        // no outcome.
        val label = parseCallNote(body).first.lowercase()
        return CallOutcome.entries.firstOrNull { it.label.lowercase() == label }
            ?: if (body.startsWith("Messaged on WhatsApp")) CallOutcome.WhatsApp else null
    }

    // ---- Routing, for display --------------------------------------------------------------

    /** "Round robin · first names" (up to three) or "Round robin · 5 people" for a routing card. */
    fun routingSummary(routing: Routing, members: List<User>): String {
        if (!routing.on) return "Off: new leads stay unassigned"
        val how = if (routing.mode == "least_busy") "Least busy" else "Round robin"
        // Ids with no matching member are dropped silently, and only the text before the first
        // space is shown.
        val names = routing.userIds.mapNotNull { id -> members.firstOrNull { it.id == id }?.name?.substringBefore(' ') }
        val who = when {
            // The count comes from userIds only when no member matched. Otherwise it counts
            // matched names: 5 ids with 4 known members gives "4 people".
            names.isEmpty() -> "${routing.userIds.size} people"
            names.size <= 3 -> names.joinToString(", ")
            else -> "${names.size} people"
        }
        return "$how · $who"
    }

    /**
     * A routing that can actually do something: off is always fine, but a mode with nobody in it is
     * not.
     */
    fun validRouting(mode: String, userIds: Collection<Int>): Boolean =
        mode == "off" || userIds.isNotEmpty()

    /** The SLA one-liner under the number: "Off" when null, "1 hour" for 60, "5 min" otherwise. */
    fun slaLabel(minutes: Int?): String = if (minutes == null) "Off" else if (minutes == 60) "1 hour" else "$minutes min"
}
