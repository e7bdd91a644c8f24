package com.talvevia.app.data

/**
 * Pure, unit-testable logic for the lead-detail screen. No Android
 * dependencies — everything here is plain data → data.
 *
 * It only decides how already-loaded data is laid out.
 */
object LeadDetailLogic {

    /** Max collapsed value rows before "N more fields" is offered. */
    const val COLLAPSED_ROWS = 5

    /** Max collapsed activity rows before "N more activity" is offered. */
    const val COLLAPSED_ACTIVITY = 3

    /** Max collapsed written-note preview rows before "N more notes" is offered. */
    const val NOTES_PREVIEW = 3

    /**
     * The lead's reference/value rows, in this order:
     * Project → City → Source → (project-specific columns, in column order) →
     * extras. Blank column and extra values are skipped; fixed rows only appear
     * when present.
     */
    fun detailRows(lead: Lead, project: Project?): List<Pair<String, String>> {
        // With no project there are no column rows, and custom values are shown only for ids the
        // project defines, in the project's column order.
        val columns: List<CustomColumn> = project?.columns ?: emptyList()
        val out = mutableListOf<Pair<String, String>>()
        // The fixed rows are skipped only when null; unlike column and extra values, a blank
        // string here still produces a row.
        lead.projectName?.let { out.add("Project" to it) }
        lead.city?.let { out.add("City" to it) }
        lead.source?.let { out.add("Source" to it) }
        for (col in columns) {
            // A missing key and a blank value are treated alike.
            val v = lead.custom[col.id]
            if (!v.isNullOrBlank()) out.add(col.label to v)
        }
        // Extras follow the columns, in the map's own iteration order.
        for ((label, v) in lead.extra) {
            if (v.isNotBlank()) out.add(label to v)
        }
        return out
    }

    /**
     * Progressive disclosure: a list of more than `limit + 1` rows is shown
     * collapsed to its first `limit` rows unless the user expanded it. A list
     * only one over the cap shows in full (no "1 more" tease).
     */
    fun <T> visible(items: List<T>, expanded: Boolean, limit: Int): List<T> =
        if (expanded || items.size <= limit + 1) items else items.take(limit)

    /** How many rows [visible] hides behind the toggle. */
    fun hidden(items: List<*>, expanded: Boolean, limit: Int): Int =
        items.size - visible(items, expanded, limit).size

    /** Reminder urgency derived from its done flag and `remindAt` vs now. */
    enum class ReminderState { Done, Overdue, Upcoming }

    /**
     * Classify a reminder. `remindAt` is compared against [nowSec]; inject
     * [nowSec] for deterministic tests.
     */
    fun reminderState(r: Reminder, nowSec: Long): ReminderState = when {
        // Done is checked first, so a finished reminder is never Overdue however far past its
        // remindAt it is.
        r.done -> ReminderState.Done
        // Strict less-than, so a reminder due exactly at nowSec still counts as Upcoming rather
        // than Overdue.
        r.remindAt < nowSec -> ReminderState.Overdue
        else -> ReminderState.Upcoming
    }

    /** Open reminders first (ascending due), done below (latest due first). */
    fun sortReminders(list: List<Reminder>): List<Reminder> =
        list.filter { !it.done }.sortedBy { it.remindAt } +
            list.filter { it.done }.sortedByDescending { it.remindAt }

    /** The written-note subset (drops activity), newest first. */
    fun notesOnly(notes: List<Note>): List<Note> =
        notes.filter { !it.isActivity }.sortedByDescending { it.createdAt }

    /**
     * The written notes for the preview. When the lead already has call logs
     * ([hasCallLog]), call notes are suppressed. With no call logs they are
     * shown.
     */
    fun writtenNotes(notes: List<Note>, hasCallLog: Boolean): List<Note> =
        notesOnly(notes).filter { !(hasCallLog && it.isCall) }

    /** Activity kept separate from notes, latest first. */
    fun activityOnly(notes: List<Note>): List<Note> =
        notes.filter { it.isActivity }.sortedByDescending { it.createdAt }

    /** Important first, then newest by createdAt (id breaks exact ties). */
    fun pinnedFirst(notes: List<Note>): List<Note> =
        notes.sortedWith(
            compareByDescending<Note> { it.important }
                .thenByDescending { it.createdAt }
                .thenByDescending { it.id }
        )

    /**
     * Compact chip badge for the reminders card — surfaces overdue/upcoming at a
     * glance; null when there is neither.
     */
    fun reminderBadge(list: List<Reminder>, nowSec: Long): String? {
        val overdue = list.count { reminderState(it, nowSec) == ReminderState.Overdue }
        val upcoming = list.count { reminderState(it, nowSec) == ReminderState.Upcoming }
        return when {
            // Overdue takes precedence: with 2 overdue and 4 upcoming the badge reads "2 overdue"
            // and the upcoming count is dropped. Done reminders count toward neither.
            overdue > 0 -> "$overdue overdue"
            upcoming > 0 -> "$upcoming upcoming"
            else -> null
        }
    }
}
