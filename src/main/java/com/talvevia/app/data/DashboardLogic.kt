/*
 * Folds the project list and an optional today snapshot into one DashboardSummary; pipeline counts
 * come from projects, while today figures stay null without a snapshot.
 */
package com.talvevia.app.data

import java.time.Instant
import java.time.ZoneId

/**
 * Pure dashboard math from already-loaded data. The fields taken from [TodayData] are null when
 * no today data is given.
 */
object DashboardLogic {
    fun summary(
        projects: List<Project>,
        today: TodayData?,
        zone: ZoneId = ZoneId.systemDefault(),
        nowSec: Long = Instant.now().epochSecond,
    ): DashboardSummary {
        var fresh = 0; var won = 0
        // Labels are gathered as sets, so one shared label is shown, while mixed or absent labels
        // fall back to New or Won.
        val freshLabels = mutableSetOf<String>(); val wonLabels = mutableSetOf<String>()
        for (p in projects) {
            val first = p.pipeline.firstOrNull()
            if (first != null) { fresh += p.byStatus[first.key] ?: 0; freshLabels += first.label }
            // The won stage is the one keyed "won", else the last stage after the first; e.g.
            // stages new, call, closed picks closed.
            val w = p.pipeline.firstOrNull { it.key == "won" } ?: p.pipeline.drop(1).lastOrNull()
            // Skipped when it is the first stage, so those leads count only as fresh.
            if (w != null && w.key != first?.key) { won += p.byStatus[w.key] ?: 0; wonLabels += w.label }
        }
        val todayDate = Instant.ofEpochSecond(nowSec).atZone(zone).toLocalDate()
        val visitsToday = today?.visits?.count { it.status in setOf("scheduled", "arrived") &&
            Instant.ofEpochSecond(it.startsAt).atZone(zone).toLocalDate() == todayDate }
        return DashboardSummary(
            projects = projects.size,
            leads = projects.sumOf { it.leadCount },
            fresh = fresh, freshLabel = freshLabels.singleOrNull() ?: "New",
            won = won, wonLabel = wonLabels.singleOrNull() ?: "Won",
            callNow = today?.callNowTotal, followUps = today?.followUps, overdue = today?.overdue?.size,
            visitsToday = visitsToday, callsToday = today?.callsToday, connectedToday = today?.connectedToday,
            teamLate = today?.teamLate,
        )
    }
}
