package com.talvevia.app.data

import org.json.JSONArray
import org.json.JSONObject

class Api {

    companion object {
        /**
         * Volatile so a callback set on one thread is seen by others without a lock.
         */
        @Volatile
        var onRemindersChanged: (() -> Unit)? = null

        /** Меняет ли запрос напоминания: не GET, путь с /reminders или в теле есть remind_at. */
        fun touchesReminders(method: String, path: String, body: JSONObject?): Boolean =
            method != "GET" && ("/reminders" in path || body != null && body.has("remind_at"))
    }

    suspend fun createLead(
        projectId: Int?, name: String, phone: String, email: String, city: String,
        status: String?, custom: Map<Int, String>, source: String?, assignToMe: Boolean,
    ): Lead {
        val body = JSONObject()
            .put("name", name).put("phone", phone).put("email", email).put("city", city)
        // Null arguments are left out of the body rather than sent as JSON null.
        projectId?.let { body.put("project_id", it) }
        status?.let { body.put("status", it) }
        source?.let { body.put("source", it) }
        // assign_to_me is sent only when true, never as false.
        if (assignToMe) body.put("assign_to_me", true)
        // custom is always sent, as {} when the map is empty.
        body.put("custom", customJson(custom))
        // getJSONObject throws JSONException if the response has no "lead" object.
        return call("POST", "/api/leads", body).getJSONObject("lead").let(Lead::from)
    }

    /** custom — {id: значение}; ключи в JSON — строки с id. */
    private fun customJson(values: Map<Int, String>): JSONObject =
        JSONObject().also { j -> values.forEach { (id, v) -> j.put(id.toString(), v) } }

    suspend fun editLead(
        id: Int, name: String, phone: String, email: String, city: String, custom: Map<Int, String>,
    ): Lead {
        val body = JSONObject()
            .put("name", name).put("phone", phone).put("email", email).put("city", city)
            .put("custom", customJson(custom))
        return updateLead(id, body)
    }

    suspend fun projects(): List<Project> =
        objects(call("GET", "/api/projects").optJSONArray("projects")) { Project.from(it) }

    suspend fun project(id: Int): Project =
        call("GET", "/api/projects/$id").getJSONObject("project").let(Project::from)

    suspend fun createProject(name: String, color: String, description: String = "", industry: String = ""): Project =
        call(
            "POST", "/api/projects",
            JSONObject().put("name", name).put("color", color)
                .put("description", description).put("industry", industry),
        ).getJSONObject("project").let(Project::from)

    suspend fun industries(): List<Industry> =
        objects(call("GET", "/api/industries").optJSONArray("industries")) { Industry.from(it) }

    suspend fun setIndustry(industry: String) {
        call("PUT", "/api/industry", JSONObject().put("industry", industry))
    }

    suspend fun updateProjectBrief(id: Int, brief: ProjectBrief): Project =
        call(
            "PATCH", "/api/projects/$id",
            JSONObject().put("brief", brief.trimmed().toJson()),
        ).getJSONObject("project").let(Project::from)

    suspend fun updateProject(id: Int, name: String, color: String, description: String): Project =
        call(
            "PATCH", "/api/projects/$id",
            JSONObject().put("name", name).put("color", color)
                .put("description", description),
        ).getJSONObject("project").let(Project::from)

    suspend fun deleteProject(id: Int) {
        call("DELETE", "/api/projects/$id")
    }

    suspend fun saveStatuses(projectId: Int, statuses: List<Status>): List<Status> {
        // Statuses go into the array in list order.
        val arr = JSONArray()
        statuses.forEach { s ->
            arr.put(JSONObject().put("label", s.label).put("color", s.color).put("enabled", s.enabled).apply {
                // Empty keys and keys PipelineEditor.isUnsaved flags are left out, so such
                // statuses go with label, color and enabled only.
                if (s.key.isNotEmpty() && !PipelineEditor.isUnsaved(s.key)) put("key", s.key)
            })
        }
        return objects(
            call(
                "PUT", "/api/projects/$projectId/statuses",
                JSONObject().put("statuses", arr),
            ).optJSONArray("statuses")
        ) { Status.from(it) }
    }

    suspend fun saveColumns(projectId: Int, columns: List<CustomColumn>): List<CustomColumn> {
        val arr = JSONArray()
        columns.forEach { c ->
            arr.put(JSONObject().put("label", c.label).apply {
                // New columns are sent without "id".
                if (!c.isNew) put("id", c.id)
            })
        }
        return objects(
            call(
                "PUT", "/api/projects/$projectId/columns",
                JSONObject().put("columns", arr),
            ).optJSONArray("columns")
        ) { CustomColumn.from(it) }
    }

    suspend fun updateLead(id: Int, patch: JSONObject): Lead =
        call("PATCH", "/api/leads/$id", patch).getJSONObject("lead").let(Lead::from)

    suspend fun deleteLead(id: Int) {
        call("DELETE", "/api/leads/$id")
    }

}
