package com.talvevia.app.data

import org.json.JSONObject

/**
 * One message in an AI Assistant chat. Assistant replies carry prose plus
 * structured [cards]. A reply can be [streaming] and/or [stopped]; a failure
 * carries its raw [error] code and a [retryable] flag.
 */
data class AiMessage(
    val id: Int,
    val role: String,
    val content: String,
    val cards: List<AiCard> = emptyList(),
    val createdAt: Long = 0,
    val streaming: Boolean = false,
    val stopped: Boolean = false,
    val error: String? = null,
    val retryable: Boolean = true,
    /** Thumbs rating of an ASSISTANT reply: "up" | "down" | null. */
    val feedback: String? = null,
) {
    /**
     * Any role other than exactly "user" counts as not from the user, so unknown roles are treated
     * like assistant replies.
     */
    val fromUser: Boolean get() = role == USER

    /** Can be thumbs-rated: finished assistant replies with content. */
    val canRate: Boolean
        get() = !fromUser && !streaming && id > 0 && (content.isNotBlank() || cards.isNotEmpty())

    companion object {
        const val USER = "user"
        const val ASSISTANT = "assistant"

        /** Reason chips offered on a thumbs-down. */
        val DOWN_REASONS = listOf("Wrong leads", "Wrong numbers", "Didn't understand me", "Too long")

        fun from(o: JSONObject): AiMessage {
            // Any value other than "up" or "down" becomes null, so a reply is only ever up, down
            // or unrated.
            val fb = o.str("feedback")?.takeIf { it == "up" || it == "down" }
            // The streaming, stopped and error fields keep their defaults. A missing id reads as
            // 0, which keeps canRate false.
            return AiMessage(
                id = o.optInt("id"),
                role = o.optString("role", ASSISTANT),
                content = o.optString("content"),
                cards = AiCard.list(o.optJSONArray("cards")),
                createdAt = o.optLong("created_at"),
                feedback = fb,
            )
        }
    }
}
