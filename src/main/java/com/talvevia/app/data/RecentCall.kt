package com.talvevia.app.data

/** A recently-logged call. */
data class RecentCall(
    val id: Int,
    val leadId: Int,
    val leadName: String,
    val outcomeKey: String,
    val direction: String?,
    val duration: Int?,
    val createdAt: Long,
) {
    /** A call entry built from this call; summary is empty and follow-up/contact context are unset. */
    fun asEntry() = CallEntry(
        id = id,
        outcomeKey = outcomeKey,
        direction = direction,
        duration = duration,
        gotItConnected = direction != null,
        summary = "",
        followupAt = null,
        contactContext = null,
        createdAt = createdAt,
    )
}
