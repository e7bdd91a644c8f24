/*
 * Turns a server JSON object into a MemberReport in one pass through the companion's from. The
 * required fields are read with get* calls, which throw JSONException when the field is absent.
 * Everything else uses opt* reads, which fall back to 0, an empty string or a given default. The
 * member's summary sections are unpacked into fixed totals, while the arrays are mapped item by
 * item into lists.
 */
package com.talvevia.app.data

import org.json.JSONObject

/**
 * The activity report for one person over the period from [from] to [to].
 */
data class MemberReport(
    val member: ReportMember,
    val from: Long,
    val to: Long,
    val calls: CallTotals,
    val days: List<DayCalls>,
    val leads: LeadTotals,
    val pipeline: List<StepCount>,
    val moves: List<Pair<String, Int>>,
    val notes: Int,
    val overdue: Int,
    val upcoming: Int,
    val recent: List<RecentCall>,
) {
    companion object {
        /**
         * Only "member" must be present as an object. Its "id" must also be present.
         */
        fun from(o: JSONObject): MemberReport {
            val m = o.getJSONObject("member")
            // If the calls, leads or follow_ups section is absent, an empty object stands in for
            // it. Every total read from it then comes out as 0 instead of failing the whole
            // report.
            val c = o.optJSONObject("calls") ?: JSONObject()
            val l = o.optJSONObject("leads") ?: JSONObject()
            // The follow_ups section supplies only the overdue and upcoming counts.
            val f = o.optJSONObject("follow_ups") ?: JSONObject()
            return MemberReport(
                member = ReportMember(
                    id = m.getInt("id"),
                    name = m.optString("name"),
                    email = m.optString("email"),
                    role = m.optString("role"),
                    joinedAt = m.optLong("joined_at"),
                    lastLoginAt = m.longOrNull("last_login_at"),
                ),
                from = o.optLong("from"),
                to = o.optLong("to"),
                calls = CallTotals(
                    calls = c.optInt("calls"),
                    connected = c.optInt("connected"),
                    noAnswer = c.optInt("no_answer"),
                    busy = c.optInt("busy"),
                    missed = c.optInt("missed"),
                    other = c.optInt("other"),
                    whatsapp = c.optInt("whatsapp"),
                    talk = c.optInt("talk"),
                ),
                days = o.optJSONArray("days").objects {
                    // The day label uses getString, so a day entry without "day" throws. Missing
                    // counts become 0.
                    DayCalls(it.getString("day"), it.optInt("calls"), it.optInt("connected"))
                },
                leads = LeadTotals(
                    assigned = l.optInt("assigned"),
                    waiting = l.optInt("waiting"),
                    new = l.optInt("new"),
                    contacted = l.optInt("contacted"),
                    avgResponse = l.longOrNull("avg_response"),
                ),
                pipeline = o.optJSONArray("pipeline").objects {
                    // A step with no color is shown as "grey". A step with no label gets an empty
                    // string.
                    StepCount(it.optString("label"), it.optString("color", "grey"), it.optInt("count"))
                },
                moves = o.optJSONArray("moves").objects {
                    // Each move becomes a label-to-count pair. For example,
                    // {"label":"Won","count":3} gives "Won" to 3.
                    it.optString("label") to it.optInt("count")
                },
                notes = o.optInt("notes"),
                overdue = f.optInt("overdue"),
                upcoming = f.optInt("upcoming"),
                recent = o.optJSONArray("recent").objects {
                    // Each recent call must carry id, lead_id and created_at, or the parse throws.
                    // The outcome is kept as its raw key string.
                    RecentCall(
                        id = it.getInt("id"),
                        leadId = it.getInt("lead_id"),
                        leadName = it.optString("lead_name"),
                        outcomeKey = it.optString("outcome"),
                        direction = it.str("direction"),
                        duration = it.intOrNull("duration"),
                        createdAt = it.getLong("created_at"),
                    )
                },
            )
        }
    }
}
