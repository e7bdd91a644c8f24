/*
 * Builds a Stats summary from a server JSON object, reading per-status counts, overall totals and
 * per-source counts; any absent numeric field becomes 0 through optInt.
 */
package com.talvevia.app.data

import org.json.JSONObject

// Summary as the server computed it; sources keeps the server's order.
data class Stats(
    val byStatus: Map<String, Int>,
    val total: Int,
    val mine: Int,
    val unassigned: Int,
    val sources: List<Pair<String, Int>> = emptyList()
) {
    companion object {
        fun from(o: JSONObject): Stats {
            val byStatusJson = o.optJSONObject("by_status")
            // LinkedHashMap keeps insertion order, so byStatus follows the order in which keys()
            // yields the status names.
            val byStatus = LinkedHashMap<String, Int>()
            if (byStatusJson != null) {
                val keys = byStatusJson.keys()
                if (keys != null) {
                    for (key in keys) {
                        byStatus[key] = byStatusJson.optInt(key)
                    }
                }
            }
            return Stats(
                byStatus = byStatus,
                total = o.optInt("total"),
                mine = o.optInt("mine"),
                unassigned = o.optInt("unassigned"),
                sources = o.optJSONArray("sources").objects {
                    // getString throws if an entry lacks source, while a missing count becomes 0.
                    it.getString("source") to it.optInt("count")
                }
            )
        }
    }
}
