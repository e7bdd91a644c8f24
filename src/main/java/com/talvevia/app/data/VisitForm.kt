package com.talvevia.app.data

import org.json.JSONObject

/** Create/edit payload for a visit; [startsAt] is in epoch seconds. */
data class VisitForm(
    val kind: String,
    val startsAt: Long,
    val durationMin: Int,
    val location: String = "",
    val mapUrl: String = "",
    val people: Int? = null,
    val note: String = "",
    val hostId: Int? = null, // sent as "user_id" only when set
) {
    /**
     * Blank text fields, after trimming, are sent as JSON null rather than "". "user_id" is left
     * out entirely when no host is set, not sent as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("kind", kind)
        .put("starts_at", startsAt)
        .put("duration_min", durationMin)
        .put("location", location.trim().ifEmpty { JSONObject.NULL })
        .put("map_url", mapUrl.trim().ifEmpty { JSONObject.NULL })
        .put("people", people ?: JSONObject.NULL)
        .put("note", note.trim().ifEmpty { JSONObject.NULL })
        .also { if (hostId != null) it.put("user_id", hostId) }
}
