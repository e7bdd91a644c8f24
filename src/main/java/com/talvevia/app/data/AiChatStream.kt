package com.talvevia.app.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Streams one AI chat turn. Passes each [AiChatEvent] to [onEvent] as it
 * arrives; a network failure while reading is rethrown as an offline
 * [ApiException].
 */
suspend fun Api.aiChatBody(
    message: String,
    threadId: Int?,
    utcOffsetMinutes: Int?,
    onEvent: suspend (AiChatEvent) -> Unit,
) = coroutineScope {
    val body = JSONObject().put("message", message)
    // Optional fields are left out of the body when null.
    threadId?.let { body.put("thread_id", it) }
    utcOffsetMinutes?.let { body.put("utc_offset", it) }

    val call = streamClient.newCall(
        request("POST", "/api/ai/chat", body).newBuilder()
            .header("Accept", "text/event-stream").build()
    )

    // The stream is read on IO and surfaced through a channel. When the
    // consuming loop ends or is cancelled, the call is cancelled, which
    // aborts the in-flight socket read.
    val events = Channel<AiChatEvent>(Channel.UNLIMITED)
    launch(Dispatchers.IO) {
        var cause: Throwable? = null
        try {
            // trySend on an unlimited channel does not suspend, so reading never waits on the
            // consumer.
            readChat(call) { events.trySend(it) }
        } catch (e: IOException) {
            // A read aborted by cancellation rethrows here and is not reported as offline.
            ensureActive()
            cause = ApiException("No internet connection", 0, "offline")
        } catch (t: Throwable) {
            cause = t
        } finally {
            // Closing with a cause makes the consuming loop rethrow it; null ends the loop
            // normally.
            events.close(cause)
        }
    }
    try {
        for (event in events) onEvent(event)
    } finally {
        call.cancel()
    }
}
