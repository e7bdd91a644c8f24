package com.talvevia.app.data

import java.time.Instant
import org.json.JSONObject

/**
 * A lead's AI brief as stored. Unlike a one-shot result it knows who made it and whether there has
 * been newer activity since.
 */
data class SavedBrief(
    val text: String,
    val createdAt: Long,
    val by: String?,
    val newerActivity: Boolean,
) {
    /** "AI brief by <name> · 2h ago", or "AI brief · 2h ago" when nobody is attached to it. */
    fun meta(nowSec: Long = Instant.now().epochSecond): String =
        "AI brief" + (by?.let { " by $it" } ?: "") + " · ${timeAgo(createdAt, nowSec)}"

    /**
     * optLong returns 0 for a missing key, so an absent and a zero created_at both get stamped
     * with the current time and read as just made.
     */
    companion object {
        /** Read the brief text from [textKey]; a missing or non-positive `created_at` means now. */
        fun from(o: JSONObject, textKey: String) = SavedBrief(
            text = o.optString(textKey),
            createdAt = o.optLong("created_at").takeIf { it > 0 } ?: Instant.now().epochSecond,
            by = str(o, "by"),
            newerActivity = o.optBoolean("newer_activity"),
        )
    }
}
