package com.talvevia.app.data

import org.json.JSONObject

/**
 * Whether the assistant can be shown, the usage counters, the assistant's
 * display [name], and the starter [suggestions] the empty chat shows as
 * tappable chips. Absent fields degrade to defaults, not errors.
 */
data class AiStatus(
    val enabled: Boolean,
    val reason: String? = null,   // limit | member_limit | blocked | plan | off | no_key
    val limit: Long? = null,      // monthly cap
    val used: Long = 0,           // used this month
    val left: Long? = null,       // balance left
    val month: String? = null,
    val name: String = DEFAULT_NAME,
    val suggestions: List<String> = emptyList(),
    val memberShare: Int? = null, // member's % share of the allowance
    val memberLeft: Long? = null, // left for this member this month
    /** Threshold; absent or non-positive values fall back to 50. */
    val bigChange: Int = 50,
) {
    /** Disabled because a monthly allowance is used up — differs only in the message. */
    val limitReached: Boolean get() = !enabled && (reason == REASON_LIMIT || reason == REASON_MEMBER_LIMIT)

    /** The header button shows when chat works OR can show a soft message. */
    val showButton: Boolean get() = enabled || limitReached

    /** "Running low": less than a tenth of a positive limit is left. */
    val runningLow: Boolean
        get() = enabled && limit != null && limit > 0 && left != null && left * 10 < limit

    /** Non-blank suggestions, or the defaults when there are none. */
    val starters: List<String> get() = suggestions.filter { it.isNotBlank() }.ifEmpty { DEFAULT_SUGGESTIONS }

    /** The calm one-liner for a disabled state; null when enabled. */
    val disabledMessage: String?
        get() = if (enabled) null else when (reason) {
            // A null memberShare drops the bracket. A share of 25 reads "…allowance (25%). The
            // suggested questions still work."
            REASON_MEMBER_LIMIT -> "You've used your share of this month's AI allowance" +
                (memberShare?.let { " ($it%)" } ?: "") + ". The suggested questions still work."
            "blocked" -> "TalveVia AI is turned off for your organisation."
            "plan" -> "Your plan doesn't include TalveVia AI."
            REASON_LIMIT -> "Monthly AI limit reached. It resets at the start of next month."
            else -> "TalveVia AI isn't available right now."
        }

    companion object {
        /**
         * Both limit codes make limitReached true. That keeps showButton true while chat is
         * disabled, so only the message changes.
         */
        const val REASON_LIMIT = "limit"
        const val REASON_MEMBER_LIMIT = "member_limit"
        const val DEFAULT_NAME = "TalveVia AI"

        /** Fallback chips when no suggestions are given. */
        val DEFAULT_SUGGESTIONS = listOf(
            "Who should I call first today?",
            "Show my hottest leads",
            "Leads waiting for a first call",
            "How did my team do this month?",
        )

        /**
         * When "enabled" is present it wins, even if "on" is also sent. A big_change of 0 or less,
         * or none at all, becomes 50; for example, -5 gives 50. A missing "used" reads as 0.
         */
        fun from(o: JSONObject): AiStatus = AiStatus(
            // Reads `enabled`, falling back to `on`; an absent flag reads as off.
            enabled = o.optBoolean(if (o.has("enabled")) "enabled" else "on"),
            reason = o.str("reason"),
            limit = o.longOrNull("limit"),
            used = o.optLong("used", 0),
            left = o.longOrNull("left"),
            month = o.str("month"),
            name = o.str("name") ?: DEFAULT_NAME,
            suggestions = o.optJSONArray("suggestions").strings(),
            memberShare = o.intOrNull("member_share"),
            memberLeft = o.longOrNull("member_left"),
            bigChange = o.optInt("big_change", 50).takeIf { it > 0 } ?: 50,
        )
    }
}
