package com.talvevia.app.data

import java.io.IOException
import kotlinx.coroutines.coroutineScope
import okhttp3.Call
import org.json.JSONObject

class Api {
    suspend fun confirmAiAction(id: Int): AiActionResult {
        val data = call("POST", "/api/ai/actions/$id/confirm")
        val action = AiCard.Action.from(data.getJSONObject("action"))
        // A reply without "lead" gives a null lead.
        val lead = data.optJSONObject("lead")?.let { Lead.from(it) }
        return AiActionResult(action, lead)
    }

    suspend fun cancelAiAction(id: Int): AiCard.Action =
        AiCard.Action.from(call("POST", "/api/ai/actions/$id/cancel").getJSONObject("action"))

    suspend fun undoAiAction(id: Int): AiActionResult {
        val data = call("POST", "/api/ai/actions/$id/undo")
        val action = AiCard.Action.from(data.getJSONObject("action"))
        val lead = data.optJSONObject("lead")?.let { Lead.from(it) }
        return AiActionResult(action, lead)
    }

    suspend fun rateAiAnswer(messageId: Int, vote: String, note: String = ""): String =
        call(
            "POST",
            "/api/ai/messages/$messageId/feedback",
            JSONObject().put("vote", vote).put("note", note),
        ).str("vote")

    suspend fun aiChat(
        message: String,
        threadId: Int?,
        utcOffsetMinutes: Int? = null,
        onEvent: suspend (AiChatEvent) -> Unit
    ): Unit = coroutineScope {
        aiChatBody(message, threadId, utcOffsetMinutes, onEvent)
    }

    /** Executes [call] and emits each chat event, from either an SSE stream or a plain JSON reply. */
    @Throws(ApiException::class, IOException::class)
    private fun readChat(call: Call, emit: (AiChatEvent) -> Unit) {
        // The response is closed when this block exits, whether by return or by throw.
        call.execute().use { response ->
            if (!response.isSuccessful) {
                // A missing error body is passed on as an empty string.
                throw errorOf(response.code, response.body?.string() ?: "")
            }
            val contentType = response.header("Content-Type").orEmpty()
            // With no body, nothing is emitted and no error is raised.
            val reader = response.body ?: return
            // Any content type without "event-stream", including a missing header, is read as one
            // JSON object. A body that does not parse throws with the HTTP code.
            if (!contentType.contains("event-stream")) {
                // Non-stream fallback.
                val data = runCatching { JSONObject(reader.string()) }.getOrNull()
                    ?: throw ApiException("Something went wrong. Try again.", response.code)
                for (event in AiChatEvent.fromJson(data)) emit(event)
                return
            }
            val source = reader.source()
            val parser = SseParser()
            while (true) {
                // A null line marks the end of the stream.
                val line = source.readUtf8Line() ?: break
                // SSE events that AiChatEvent.from maps to null are dropped.
                parser.line(line)?.let { sse -> AiChatEvent.from(sse)?.let(emit) }
            }
            // Once the stream ends, finish() may still yield one more event, which is emitted the
            // same way.
            parser.finish()?.let { sse -> AiChatEvent.from(sse)?.let(emit) }
        }
    }

    /** Outcome of a bulk update: how many items were updated and how many were skipped. */
    data class BulkResult(val updated: Int, val skipped: Int)

    data class CodeSent(val resendAfter: Int, val expiresIn: Int)

    /** Outcome of a connect: how many items were imported and whether a limit was reached. */
    data class ConnectResult(val imported: Int, val limitReached: Boolean, val connected: Int = 1)

    /** A spreadsheet: its name and its tab names. */
    data class SheetInfo(val name: String, val tabs: List<String>)

    data class WebSignIn(val qr: String, val browser: String, val ip: String, val expiresIn: Int)

    companion object {
        /**
         * Volatile, so a callback set on one thread is seen by reads on others.
         */
        @Volatile
        var onRemindersChanged: (() -> Unit)? = null

        /** True for a non-GET request that hits a reminders path or sets a `remind_at` field. */
        fun touchesReminders(method: String, path: String, body: JSONObject?): Boolean =
            method != "GET" && (path.contains("/reminders") || body != null && body.has("remind_at"))
    }
}
