package com.talvevia.app.ui

/** Which bulk actions are allowed. */
data class BulkRights(
    val assign: Boolean,
    val status: Boolean,
    val delete: Boolean,
)
