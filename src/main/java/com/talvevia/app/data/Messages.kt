/*
 * Sorts message text into a MessageKind by checking known offline texts first, then failure
 * wording, then success wording, and falls back to Info. durationMs builds on that result so that
 * errors stay up for 4.5 seconds and everything else for 3.
 */
package com.talvevia.app.data

object Messages {
    const val OFFLINE_START = "You're offline. Showing what's saved on this phone."
    const val SERVER_SLOW = "TalveVia isn't answering right now. Showing what's saved."
    const val OFFLINE_NOTICE = "You're offline. Try again when connected."
    const val BACK_ONLINE = "Connected again. Updating your leads."

    /**
     * Matches failure words anywhere in the text, ignoring case, on word boundaries.
     */
    private val ERROR = Regex(
        "(?i)\\b(couldn'?t|could not|can'?t|cannot|failed|error|wrong|not allowed|denied|" +
            "invalid|expired|too many|limit reached|only (the )?owner)\\b"
    )
    /**
     * Matches most success verbs only at the start of the text. "Lead updated" is therefore Info,
     * while "Updated lead" is Done.
     */
    private val DONE = Regex(
        "(?i)^(done|saved|added|copied|sent|moved|assigned|deleted|removed|updated|" +
            "created|connected|switched|undone|thanks)\\b|\\b(saved|copied|is ready)\\b"
    )

    fun kindOf(text: String): MessageKind = when {
        // The offline checks run first, so "No internet, couldn't sync" is classed as Offline, not
        // Error.
        text == OFFLINE_NOTICE || text == SERVER_SLOW ||
            text.startsWith("No internet") || text.startsWith("You're offline") -> MessageKind.Offline
        // Error is checked before Done, so "Saved, but sync failed" counts as an Error.
        ERROR.containsMatchIn(text) -> MessageKind.Error
        DONE.containsMatchIn(text) -> MessageKind.Done
        else -> MessageKind.Info
    }

    /** Errors stay on screen longer than other messages. */
    fun durationMs(text: String): Long =
        if (kindOf(text) == MessageKind.Error) 4500 else 3000
}
