package com.talvevia.app.data

import org.json.JSONException
import org.json.JSONObject

/**
 * A configured webhook endpoint. [url] is the endpoint to fire and [script] its script value;
 * [lastSignalAt] is null when the server sends no `last_signal_at`.
 */
data class Webhook(val url: String, val script: String, val lastSignalAt: Long?, val drivePush: Boolean) {
    companion object {
        /**
         * Throws JSONException when url or script is missing; a missing drive_push reads as false.
         */
        @Throws(JSONException::class)
        fun from(o: JSONObject) = Webhook(
            url = o.getString("url"),
            script = o.getString("script"),
            lastSignalAt = o.longOrNull("last_signal_at"),
            drivePush = o.optBoolean("drive_push"),
        )
    }
}
