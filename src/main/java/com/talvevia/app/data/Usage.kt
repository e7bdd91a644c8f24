package com.talvevia.app.data

import org.json.JSONObject

/** Usage counts for leads, users and sheets. */
data class Usage(val leads: Int, val users: Int, val sheets: Int) {
    companion object {
        val NONE = Usage(0, 0, 0)
        /**
         * Missing keys read as 0, matching NONE.
         */
        fun from(o: JSONObject) = Usage(o.optInt("leads"), o.optInt("users"), o.optInt("sheets"))
    }
}
