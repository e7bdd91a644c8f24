package com.talvevia.app.data

import org.json.JSONObject

/** Saved visit result with an optional clash hint */
data class VisitSaved(
    val visit: Visit,
    val lead: Lead,
    /** lead name of a clashing visit, if any */
    val clashWith: String?,
) {
    companion object {
        /**
         * "visit" and "lead" are required and getJSONObject throws if either is missing. A missing
         * "clash" gives null.
         */
        fun from(o: JSONObject) = VisitSaved(
            visit = Visit.from(o.getJSONObject("visit")),
            lead = Lead.from(o.getJSONObject("lead")),
            clashWith = o.optJSONObject("clash")?.let { str(it, "lead_name") },
        )
    }
}
