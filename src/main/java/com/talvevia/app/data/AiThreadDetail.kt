/*
 * Builds a thread with its messages from JSON; a missing "thread" object is parsed as an empty
 * one.
 */
package com.talvevia.app.data

import org.json.JSONObject

data class AiThreadDetail(
    val thread: AiThread,
    val messages: List<AiMessage>,
) {
    companion object {
        fun from(o: JSONObject) = AiThreadDetail(
            AiThread.from(o.optJSONObject("thread") ?: JSONObject()),
            objects(o.optJSONArray("messages")) { AiMessage.from(it) },
        )
    }
}
