package com.talvevia.app.data

import org.json.JSONObject

/**
 * Who gets new leads and how fast they should be called.
 */
data class Routing(val mode: String, val userIds: List<Int>, val slaMinutes: Int?) {
    /**
     * Any mode except exactly "off" counts as on, including an empty or unrecognised one.
     */
    val on: Boolean get() = mode != "off"

    companion object {
        val OFF = Routing("off", emptyList(), null)
        fun from(o: JSONObject) = Routing(o.optString("mode", "off"), ints(o.optJSONArray("user_ids")), intOrNull(o, "sla_minutes"))
    }
}
