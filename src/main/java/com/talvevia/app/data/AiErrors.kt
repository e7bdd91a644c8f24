package com.talvevia.app.data

/**
 * Maps a failed chat turn to the sentence shown to the user, keyed on the
 * error `code`, with the server's message as a fallback for unknown codes.
 */
object AiErrors {
    /**
     * Also the text when an error event has neither message nor error, when the code is ai_error,
     * and when an unknown code comes with a blank server message. "forbidden" maps here too unless
     * the server sent text, and it is not retryable.
     */
    const val GENERIC = "TalveVia AI couldn't answer. Try again."

    /** User-facing text for a failed turn. [serverMessage] is a fallback only. */
    fun message(code: String?, serverMessage: String?): String = when (code) {
        "ai_disabled" -> "TalveVia AI isn't available for your organisation right now."
        "ai_limit" -> "Monthly AI limit reached. It resets at the start of next month."
        "ai_member_limit" -> "You've used your share of this month's AI allowance. " +
                "The suggested questions still work."
        "ai_busy" -> "TalveVia AI is still answering your other question. " +
                "Try again when it's done."
        "ai_rate_limit" -> "You're asking very quickly. Wait a minute, then try again."
        "ai_error" -> GENERIC
        else -> serverMessage?.takeIf { it.isNotBlank() } ?: GENERIC
    }

    /** Whether the failed turn can be tried again. */
    fun retryable(code: String?): Boolean = when (code) {
        "ai_limit", "ai_member_limit", "ai_disabled", "forbidden" -> false
        else -> true
    }

    /**
     * Whether this failure means the AI status must be re-read: a limit was
     * reached or the assistant is disabled.
     */
    fun changesStatus(code: String?): Boolean = when (code) {
        "ai_limit", "ai_member_limit", "ai_disabled" -> true
        else -> false
    }
}
