package com.talvevia.app.data

/**
 * The day at a glance, purely derived from the plan and today's data.
 */
object TodayPlan {
    /** Do these now. */
    fun now(plan: List<PlanItem>) = plan.filter { it.group == "now" }

    /** Later today, soonest first. */
    fun later(plan: List<PlanItem>) =
        plan.filter { it.group == "today" }.sortedBy { it.dueAt ?: Long.MAX_VALUE }

    /** In case you've got time. */
    fun worth(plan: List<PlanItem>) = plan.filter { it.group == "worth" }

    /**
     * The reason an item is surfaced, in human words. Unknown keys get their
     * underscores turned into spaces and the first letter capitalised.
     */
    fun label(kind: String): String = when (kind) {
        "overdue" -> "Overdue"
        "due_soon" -> "Due now"
        "promised" -> "Promised callback"
        "hot" -> "Hot"
        "retry" -> "Try again"
        "new" -> "New lead"
        "quiet" -> "Gone quiet"
        "scheduled" -> "Scheduled"
        else -> kind.replace('_', ' ').replaceFirstChar { it.uppercase() }
    }

    /** Headline count line. */
    fun headline(plan: List<PlanItem>): String {
        val n = now(plan).size
        val l = later(plan).size
        return when {
            // Precedence is now, then later today, then anything else on the plan.
            n > 0 -> "$n ${if (n == 1) "thing" else "things"} to do now"
            l > 0 -> "Nothing urgent · $l later today"
            // Reached only when the plan holds items outside the now and today groups.
            plan.isNotEmpty() -> "All caught up · a few worth a call"
            else -> "All caught up"
        }
    }

    /**
     * Zero counts return null so listOfNotNull drops them and the line never shows "0 …".
     */
    private fun summaryPart(c: Int, one: String, many: String) =
        if (c == 0) null else "$c ${if (c == 1) one else many}"

    /** One tappable summary line. */
    fun summary(plan: List<PlanItem>): String = listOfNotNull(
        summaryPart(plan.count { it.kind == "overdue" }, "overdue", "overdue"),
        summaryPart(plan.count { it.kind == "due_soon" }, "due now", "due now"),
        summaryPart(plan.count { it.kind == "new" }, "new lead", "new leads"),
        summaryPart(plan.count { it.kind == "promised" }, "promised callback", "promised callbacks"),
        summaryPart(later(plan).size, "later today", "later today"),
        summaryPart(worth(plan).size, "worth a call", "worth a call"),
    ).joinToString(" · ")

    /** Land on Today when there's follow-up work or a reminder on the plan outside Worth-a-call. */
    fun shouldOpenOnLaunch(t: TodayData): Boolean =
        t.followUps > 0 || t.plan.any { it.reminderId != null && it.group != "worth" }

    /** "How many things to do now" — the badge. */
    fun badge(t: TodayData?): Int = t?.let { now(it.plan).size } ?: 0

    /** Daily progress: share of today's work already done. */
    fun progress(callsToday: Int, leftNow: Int): Float {
        // With nothing done and nothing left the day counts as complete (1f), which avoids
        // dividing by zero. For example, 3 calls made and 1 left gives 3 / 4 = 0.75.
        val total = callsToday + leftNow
        return if (total == 0) 1f else callsToday.toFloat() / total
    }
}
