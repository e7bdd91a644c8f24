package com.talvevia.app.data

import org.json.JSONObject

/** A source kind and how many leads came from it. */
data class SourceCount(val kind: String, val count: Int) {
    companion object {
        /**
         * A missing "count" reads as 0. A missing "kind" throws JSONException.
         */
        fun from(o: JSONObject) = SourceCount(o.getString("kind"), o.optInt("count"))
    }
}
