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
    /** A call entry built from this call; a call with a direction counts as auto-logged; note and author are unset. */
    fun asEntry() = CallEntry(
        id = id,
        outcomeKey = outcomeKey,
        direction = direction,
        duration = duration,
        auto = direction != null,
        note = "",
        userId = null,
        by = null,
        createdAt = createdAt,
    )
}
