package com.talvevia.app.data

import org.json.JSONObject

/**
 * A decoded event from the TalveVia AI chat.
 *
 * Both a streamed turn and a finished turn read back as JSON normalise to this
 * list, so there is a single path for what to show.
 */
sealed interface AiChatEvent {
    /** The conversation this turn was written to. */
    data class Thread(val threadId: Int, val title: String?) : AiChatEvent

    /** One streamed slice of the answer's prose. */
    data class Delta(val text: String) : AiChatEvent

    /** A card attached to the answer. */
    data class Card(val card: AiCard) : AiChatEvent

    /** Progress step text. */
    data class Step(val text: String) : AiChatEvent

    /** Final event with the turn's id and token usage. */
    data class Done(
        val messageId: Int?,
        val inputTokens: Int,
        val outputTokens: Int,
        val left: Long?,
    ) : AiChatEvent

    /** A failed turn, with an optional error [code]. */
    data class Error(val message: String, val code: String?) : AiChatEvent

    companion object {
        /**
         * Decode one SSE event. Null for an unknown event, data that could not
         * be read, or a card or step without content.
         */
        fun from(e: SseEvent): AiChatEvent? {
            // Data that is not a JSON object, including empty data, gives null here, so a
            // malformed event is dropped instead of ending the stream with an exception.
            val obj = runCatching { JSONObject(e.data) }.getOrNull() ?: return null
            return when (e.event) {
                "thread" -> Thread(obj.optInt("thread_id"), obj.str("title"))
                "delta" -> Delta(obj.optString("text"))
                "card" -> AiCard.from(obj)?.let { Card(it) }
                "step" -> obj.str("text")?.let { Step(it) }
                "done" -> {
                    // A missing usage object counts as zero tokens, so a done event still decodes
                    // without it.
                    val usage = obj.optJSONObject("usage")
                    Done(
                        messageId = obj.intOrNull("message_id"),
                        inputTokens = usage?.optInt("input") ?: 0,
                        outputTokens = usage?.optInt("output") ?: 0,
                        left = obj.longOrNull("left"),
                    )
                }
                "error" -> Error(
                    message = obj.str("message") ?: obj.str("error") ?: AiErrors.GENERIC,
                    code = obj.str("code"),
                )
                // Unknown event names are ignored.
                else -> null
            }
        }

        /**
         * Normalise a non-streaming body into the same list of events a stream
         * would have produced: thread, the prose, each card, done.
         */
        fun fromJson(o: JSONObject): List<AiChatEvent> = buildList {
            // The thread is added only when thread_id is present, whereas a streamed thread event
            // reads a missing id as 0.
            o.intOrNull("thread_id")?.let { add(Thread(it, o.str("title"))) }
            val message = o.optJSONObject("message")
            message?.let { message ->
                val content = message.optString("content")
                // Empty prose adds no Delta, so a cards-only answer has no blank slice.
                if (content.isNotEmpty()) add(Delta(content))
                for (card in AiCard.list(message.optJSONArray("cards"))) add(Card(card))
            }
            val usage = o.optJSONObject("usage")
            // Done is added even without a message, so the list is never empty and always ends
            // with Done, as a stream would.
            add(Done(
                messageId = message?.intOrNull("id"),
                inputTokens = usage?.optInt("input") ?: 0,
                outputTokens = usage?.optInt("output") ?: 0,
                left = o.longOrNull("left"),
            ))
        }
    }
}
