package com.talvevia.app.data

/** One server-sent event. */
data class SseEvent(val event: String, val data: String, val id: String? = null)
