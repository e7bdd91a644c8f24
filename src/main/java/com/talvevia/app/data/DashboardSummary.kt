package com.talvevia.app.data

/** Dashboard metrics derived from loaded data; the optional values are null when not available. */
data class DashboardSummary(
    val projects: Int, val leads: Int,
    val fresh: Int, val freshLabel: String,
    val won: Int, val wonLabel: String,
    val callNow: Int?, val followUps: Int?, val overdue: Int?,
    val visitsToday: Int?, val callsToday: Int?, val connectedToday: Int?, val teamLate: Int?,
) {
    /**
     * Rounded percent, e.g. 3 won of 8 leads gives 37.5, shown as 38; null with no leads.
     */
    val winRate: Int? get() = if (leads > 0) Math.round(won * 100f / leads) else null
}
