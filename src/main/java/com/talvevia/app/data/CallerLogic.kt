package com.talvevia.app.data

import java.time.ZoneId

object CallerLogic {

    /** How many call rows the card shows before counting the rest. */
    const val MAX_CALLS = 2

    /** Cap on how many of the lead's extra fields are listed in
     *  [CallerInfo.facts]. */
    const val MAX_EXTRAS = 8

    fun info(detail: LeadDetail, nowSec: Long, complete: Boolean = true, zone: ZoneId = ZoneId.systemDefault()): CallerInfo {
        val lead = detail.lead
        val notes = detail.notes
            // Activity and call notes are left out; important first, then newest.
            .filterNot { it.isActivity || it.isCall }
            .sortedWith(compareByDescending<Note> { it.important }.thenByDescending { it.createdAt })
        // Calls may be null; sorting newest first lets each later firstOrNull pick the most recent
        // match.
        val calls = detail.calls.orEmpty().sortedByDescending { it.createdAt }
        val s = CallLogic.stats(calls)

        // The newest note worth reading. Important notes outrank plain ones;
        // a plain note only counts if nothing important exists.
        val important = notes.firstOrNull { it.important }
        // The list is ordered important-first, so the newest note needs maxBy rather than first.
        val newestNote = notes.maxByOrNull { it.createdAt }
        // This is the newest call whose annotation is not blank.
        val newestAnnotation = calls.firstOrNull { it.note.isNotBlank() }

        val headlineNote: String? = when {
            important != null -> important.body
            // On equal timestamps, the plain note wins over the call annotation.
            newestNote != null && (newestAnnotation == null || newestNote.createdAt >= newestAnnotation.createdAt) -> newestNote.body
            newestAnnotation != null -> newestAnnotation.note
            else -> null
        }
        // Runs of whitespace, newlines included, collapse to single spaces, so "a\n  b" becomes "a
        // b".
        val headline = headlineNote?.oneLine()

        // "Last time you talked" means the last connected call.
        val lastTalkCall = calls.firstOrNull { it.outcome == CallOutcome.Connected }
        val lastTalk = lastTalkCall?.let {
            buildList {
                add("Last talk ${timeAgo(it.createdAt, nowSec, zone)}")
                // A null or zero duration is left out, giving "Last talk 3d ago · <who called>".
                it.duration?.takeIf { d -> d > 0 }?.let { d -> add(CallLogic.duration(d)) }
                it.by?.let { by -> add(by) }
            }.joinToString(" · ")
        }

        // Past-due undone reminders are included, so the soonest may already be overdue.
        val followUp = detail.reminders
            .filter { !it.done }
            .minByOrNull { it.remindAt }

        // Only extra fields that fit in a glance.
        val highlights = lead.extra.entries
            .filter { (k, v) -> k.isNotBlank() && v.isNotBlank() && v.length <= 40 }
            .take(2)
            .map { (key, value) -> label(key) to value }

        val facts = buildList {
            lead.source?.takeIf { it.isNotBlank() }?.let { add("Source" to it) }
            lead.city?.takeIf { it.isNotBlank() }?.let { add("City" to it) }
            lead.projectName?.takeIf { it.isNotBlank() }?.let { add("Project" to it) }
            // Always shown: an unassigned lead says so instead of dropping the row.
            add("Assigned to" to (lead.assigneeName ?: "Nobody yet"))
            add("Added" to dayLabel(lead.createdAt, nowSec, zone))
            lead.extra.entries
                .filter { (k, v) -> k.isNotBlank() && v.isNotBlank() }
                .take(MAX_EXTRAS)
                .forEach { (k, v) -> add(label(k) to v) }
        }

        // A reminder due exactly now counts as overdue. With 5 calls, 2 are listed and 3 counted;
        // fewer calls than the cap give 0, never negative.
        return CallerInfo(
            lead = lead,
            headline = headline,
            headlineImportant = important != null,
            lastTalk = lastTalk,
            followUp = followUp,
            followUpOverdue = followUp != null && followUp.remindAt <= nowSec,
            stats = s,
            calls = calls.take(MAX_CALLS),
            notes = notes,
            facts = facts,
            complete = complete,
            earlierCalls = (calls.size - MAX_CALLS).coerceAtLeast(0),
            highlights = highlights,
        )
    }

    /** extra-field keys arrive as snake_case; the card wants words. */
    fun label(key: String): String =
        key.replace('_', ' ').replace(Regex("\\s+"), " ").trim().replaceFirstChar { it.uppercase() }

    /** "12 calls · 4 connected · 4m talk" — null when there is nothing yet. */
    fun statsLine(s: CallLogic.Stats): String? {
        if (s.calls == 0) return null
        return buildList {
            // Singular only for exactly one call: "1 call", "12 calls".
            add("${s.calls} call${if (s.calls == 1) "" else "s"}")
            add("${s.connected} connected")
            s.talkSeconds?.takeIf { it > 0 }?.let { add("${CallLogic.duration(it)} talk") }
        }.joinToString(" · ")
    }

    private fun String.oneLine(): String =
        replace(Regex("\\s+"), " ").trim()

}
