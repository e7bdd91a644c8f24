package com.talvevia.app.data

import org.json.JSONObject

/** Call-time lookup result: the matching [lead] (if any), whether it is
 *  [taken], and its full [detail] when present. A [detail] that fails to
 *  parse is dropped as null. */
data class NumberLookup(val lead: Lead?, val taken: Boolean, val detail: LeadDetail? = null) {
    companion object {
        /**
         * A detail that throws while parsing becomes null, so lead and taken still come through;
         * taken defaults to false.
         */
        fun from(o: JSONObject) = NumberLookup(
            lead = o.optJSONObject("lead")?.let(Lead::from),
            taken = o.optBoolean("taken"),
            detail = o.optJSONObject("detail")
                ?.let { runCatching { LeadDetail.from(it) }.getOrNull() },
        )
    }
}
