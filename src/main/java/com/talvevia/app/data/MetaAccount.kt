package com.talvevia.app.data

import org.json.JSONObject

/**
 * A connected Meta account, with who connected it and its last error, if any.
 */
data class MetaAccount(
    val id: Int,
    val name: String,
    val connectedBy: String?,
    val connected: Boolean,
    val lastError: String?,
) {
    companion object {
        /**
         * An account without a "connected" flag is treated as connected.
         */
        fun from(o: JSONObject): MetaAccount = MetaAccount(
            id = o.getInt("id"),
            name = o.optString("name"),
            connectedBy = o.str("connected_by"),
            connected = o.optBoolean("connected", true),
            lastError = o.str("last_error"),
        )
    }
}
