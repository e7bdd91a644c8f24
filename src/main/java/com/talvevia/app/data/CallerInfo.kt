package com.talvevia.app.data

/**
 * Everything the caller card needs, already grouped so the UI stays
 * dumb. Built by [CallerLogic.info].
 */
data class CallerInfo(
    val lead: Lead,

    /** The newest important note, or failing that the newest plain note
     *  unless a call annotation is newer, or failing that the newest call
     *  annotation. Null when there is none of these. */
    val headline: String?,

    /** True when [headline] came from a note marked important. */
    val headlineImportant: Boolean,

    /** "Last talk 3d ago · 4m 12s · <who called>". Null when no call has
     *  connected yet. */
    val lastTalk: String?,

    /** Next undone reminder tied to this lead, soonest first. */
    val followUp: Reminder?,
    val followUpOverdue: Boolean,

    val stats: CallLogic.Stats,

    /** Call history, newest first, capped. The rest are counted, not listed,
     *  via [earlierCalls]. */
    val calls: List<CallEntry>,

    val notes: List<Note>,

    /** Source, city, project, assignee, creation day and the lead's
     *  non-blank extra fields, as label/value pairs. */
    val facts: List<Pair<String, String>>,

    /** Whether [notes]/[calls] reflect the whole CRM, or only what has been
     *  synced to this device so far. */
    val complete: Boolean,

    val earlierCalls: Int = 0,

    /**
     * The first two short extra fields of the lead (value no longer than 40
     * characters), labelled for display.
     */
    val highlights: List<Pair<String, String>> = emptyList(),
)
