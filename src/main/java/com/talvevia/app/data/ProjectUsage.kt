package com.talvevia.app.data

import kotlin.math.pow
import org.json.JSONObject

/** Most-recently-*and*-most-frequently-used ordering for project lists.
 *
 *  Each visit/open adds a weight to a score that **halves every 7 days**, then projects are ranked by
 *  that *current* score: a project you hit often right now sits on top, one you haven't touched all
 *  week sinks. Persisted as one JSON blob. */
internal object ProjectUsage {
    /**
     * In seconds. A score of 4.0 last touched 14 days ago reads as 1.0 now; a timestamp after now
     * counts as no decay.
     */
    const val HALF_LIFE_SEC = 604800.0  // one week

    /** The entry's frequency score as of ``now``, decayed by the time since it was last touched. */
    fun current(e: UsageEntry, now: Long): Double =
        e.score * 0.5.pow((now - e.at).coerceAtLeast(0L).toDouble() / HALF_LIFE_SEC)

    /** A visit/open: decay ``projectId``'s existing score to ``now``, then add ``weight`` (1 by default). */
    fun visit(usage: Map<Int, UsageEntry>, projectId: Int, now: Long, weight: Double = 1.0): Map<Int, UsageEntry> {
        // The stored score is as of its own timestamp, so decay it to now before adding; the
        // entry's clock then restarts at now.
        val prev = usage[projectId]?.let { current(it, now) } ?: 0.0
        return usage + (projectId to UsageEntry(prev + weight, now))
    }

    /** Most-used first; ties → higher lead count, then higher id. Projects with no usage score 0. */
    fun sort(projects: List<Project>, usage: Map<Int, UsageEntry>, now: Long): List<Project> =
        projects.sortedWith(
            compareByDescending<Project> { usage[it.id]?.let { e -> current(e, now) } ?: 0.0 }
                .thenByDescending { it.leadCount }
                .thenByDescending { it.id },
        )

    /**
     * JSON object keys must be strings, so ids are written as text and parsed back in decode.
     */
    fun encode(usage: Map<Int, UsageEntry>): String =
        JSONObject().apply {
            usage.forEach { (id, e) ->
                put(id.toString(), JSONObject().put("s", e.score).put("t", e.at))
            }
        }.toString()

    fun decode(json: String?): Map<Int, UsageEntry> {
        if (json.isNullOrBlank()) return emptyMap()
        return runCatching {
            val o = JSONObject(json)
            // Non-numeric keys are skipped, but any entry that is not an object throws and empties
            // the whole result.
            o.keys().asSequence().mapNotNull { k ->
                val v = o.getJSONObject(k)
                k.toIntOrNull()?.let { it to UsageEntry(v.optDouble("s"), v.optLong("t")) }
            }.toMap()
        }.getOrDefault(emptyMap())
    }
}
