package com.talvevia.app.data

import org.json.JSONObject

/**
 * Project: a pipeline of statuses, user-defined columns and connections
 * (e.g. Google Sheets).
 */
data class Project(
    val id: Int,
    val name: String,
    val description: String,
    val color: String,                        // palette key
    val leadCount: Int,
    val byStatus: Map<String, Int>,
    val statuses: List<Status>,
    val columns: List<CustomColumn>,
    val connections: List<ProjectConnection> = emptyList(),
    val routing: Routing = Routing.OFF,
    /** Source kind → count. */
    val sources: List<SourceCount> = emptyList(),
    /** Empty = not set. */
    val industry: String = "",
    /** Project context brief. */
    val brief: ProjectBrief = ProjectBrief(),
) {
    /** Source breakdown is primary; fall back to a single synthetic sheets
     *  source from connections when `sources` is empty. */
    val sourceSummary: List<SourceCount>
        get() = when {
            sources.isNotEmpty()    -> sources
            // With no source breakdown, each connection counts as one "sheets" source, so 2
            // connections give [SourceCount("sheets", 2)].
            connections.isNotEmpty() -> listOf(SourceCount("sheets", connections.size))
            else -> emptyList()
        }
    /** Primary (first) connection. */
    val connection: ProjectConnection?
        get() = connections.firstOrNull()

    /**
     * Keeps the order of statuses and drops disabled ones, so it may be empty.
     */
    val pipeline: List<Status>
        get() = statuses.filter { it.enabled }

    /** Lead count at the first enabled stage. */
    val freshLeads: Int
        get() {
            // Returns 0 when no status is enabled or the first enabled key has no entry in
            // byStatus.
            val k = pipeline.firstOrNull()?.key ?: return 0
            return byStatus[k] ?: 0
        }

    companion object {
        fun from(o: JSONObject): Project {
            val byStatusObj = o.optJSONObject("by_status")
            val bs = mutableMapOf<String, Int>()
            byStatusObj?.keys()?.let { keys ->
                while (keys.hasNext()) {
                    val key = keys.next()
                    // A value that is not a number is stored as 0 rather than failing the parse.
                    bs[key] = byStatusObj.optInt(key)
                }
            }
            
            // Connections may be a list or a single `connection` object.
            val connsArr = o.optJSONArray("connections")
            // An array, even an empty one, wins; "connection" is read only when "connections" is
            // absent.
            val conns = if (connsArr != null) objects(connsArr) { ProjectConnection.from(it) }
                        else listOfNotNull(o.optJSONObject("connection")?.let { ProjectConnection.from(it) })
            val routing = o.optJSONObject("routing")?.let { Routing.from(it) } ?: Routing.OFF
            // Only id and name are required: getInt/getString throw when they are missing; the
            // other fields fall back to defaults.
            return Project(
                id = o.getInt("id"),
                name = o.getString("name"),
                description = o.optString("description"),
                color = o.optString("color", "blue"),
                leadCount = o.optInt("lead_count"),
                byStatus = bs,
                statuses = objects(o.optJSONArray("statuses")) { Status.from(it) },
                columns = objects(o.optJSONArray("columns")) { CustomColumn.from(it) },
                connections = conns,
                routing = routing,
                sources = objects(o.optJSONArray("sources")) { SourceCount.from(it) },
                industry = o.optString("industry"),
                brief = o.optJSONObject("brief")?.let { ProjectBrief.from(it) } ?: ProjectBrief(),
            )
        }
    }
}
