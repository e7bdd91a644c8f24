package com.talvevia.app.data

/** A score and the time it was recorded. */
data class UsageEntry(val score: Double, val at: Long)
