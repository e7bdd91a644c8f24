package com.talvevia.app.data

import org.json.JSONObject

/**
 * A scheduled meeting with a lead. The host fields ([userId], [hostName])
 * are only present when the server sends them.
 */
data class Visit(
    val id: Int,
    val leadId: Int,
    val leadName: String,
    val leadPhone: String?,
    val projectName: String?,
    val kind: String,             // defaults to "site_visit"
    val kindLabel: String,
    val startsAt: Long,           // epoch seconds
    val durationMin: Int,
    val location: String?,
    val mapUrl: String?,
    val people: Int?,
    val note: String?,
    val status: String,           // "scheduled" while the visit is open
    val outcome: String?,
    val outcomeLabel: String?,
    val outcomeNote: String?,
    val arrivedAt: Long?,
    val userId: Int?,             // the host agent
    val hostName: String?,
    // Which visit at this lead it is (1st, 2nd…) and whether its outcome
    // still needs capturing.
    val nth: Int = 1,
    val needsOutcomeFlag: Boolean = false,
    // The linked project's id.
    val projectId: Int? = null,
) {
    /**
     * Multiplying by 60L keeps the sum in Long. A 90-minute visit starting at 1000 ends at 1000 +
     * 5400 = 6400.
     */
    val endsAt: Long get() = startsAt + durationMin * 60L
    /**
     * Any status other than exactly "scheduled" counts as closed. A missing status parses as
     * "scheduled", so that visit stays open.
     */
    val open: Boolean get() = status == "scheduled"

    companion object {
        /**
         * Only "id" and "starts_at" are required; getInt and getLong throw JSONException when
         * either is absent. For the nullable numbers, an absent key or JSON null gives null rather
         * than optInt's 0.
         */
        fun from(o: JSONObject): Visit = Visit(
            id           = o.getInt("id"),
            leadId       = o.optInt("lead_id"),
            leadName     = o.optString("lead_name"),
            leadPhone    = o.str("lead_phone"),
            projectName  = o.str("project_name"),
            kind         = o.optString("kind", "site_visit"),
            kindLabel    = o.optString("kind_label", "Visit"),
            startsAt     = o.getLong("starts_at"),
            durationMin  = o.optInt("duration_min", 60),
            location     = o.str("location"),
            mapUrl       = o.str("map_url"),
            people       = if (o.isNull("people") || !o.has("people")) null else o.optInt("people"),
            note         = o.str("note"),
            status       = o.optString("status", "scheduled"),
            outcome      = o.str("outcome"),
            outcomeLabel = o.str("outcome_label"),
            outcomeNote  = o.str("outcome_note"),
            arrivedAt    = if (o.isNull("arrived_at") || !o.has("arrived_at")) null else o.optLong("arrived_at"),
            userId       = if (o.isNull("user_id") || !o.has("user_id")) null else o.optInt("user_id"),
            hostName     = o.str("host_name"),
            nth          = o.optInt("nth", 1),
            needsOutcomeFlag = o.optBoolean("needs_outcome", false),
            projectId    = if (o.isNull("project_id") || !o.has("project_id")) null else o.optInt("project_id")
        )
    }
}
