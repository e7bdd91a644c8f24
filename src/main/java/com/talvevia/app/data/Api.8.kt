package com.talvevia.app.data

import org.json.JSONArray
import org.json.JSONObject

class Api {

    companion object {
        // Listener for reminder changes.
        @Volatile
        var onRemindersChanged: (() -> Unit)? = null

        // Any non-GET request on a reminders path, or one whose body sets remind_at.
        fun touchesReminders(method: String, path: String, body: JSONObject?): Boolean =
            method != "GET" && ("/reminders" in path || body?.has("remind_at") == true)
    }

    // Connects the sheet's tabs, each with its column mapping, to a project.
    suspend fun connect(
        projectId: Int, sheetId: String, tabs: List<Pair<String, Mapping>>, notify: Boolean
    ): ConnectResult {
        val srcs = JSONArray()
        // Each tab becomes one entry in "sources", kept in the order of the list.
        for ((tab, mapping) in tabs) {
            srcs.put(JSONObject().put("tab", tab).put("mapping", mapping.toJson()))
        }
        // The cast throws a ClassCastException if the response is not a JSON object.
        val resp = call("POST", "/api/connections", JSONObject()
            .put("project_id", projectId)
            .put("spreadsheet_id", sheetId)
            .put("sources", srcs)
            .put("notify", notify)) as JSONObject
        // Without a connections array, count one connection.
        val made = resp.optJSONArray("connections")?.length() ?: 1
        // optInt and optBoolean give 0 and false when the keys are missing, so an empty response
        // reads as nothing imported and no limit reached.
        return ConnectResult(resp.optInt("imported"), resp.optBoolean("limit_reached"), made)
    }

    suspend fun webhook(projectId: Int): Webhook {
        val r = call("GET", "/api/projects/$projectId/webhook") as JSONObject
        // getJSONObject throws a JSONException when the response has no "webhook" key; the opt*
        // calls elsewhere fall back to defaults instead.
        return Webhook.from(r.getJSONObject("webhook"))
    }

    // Replaces the secret.
    suspend fun rotateWebhook(projectId: Int): Webhook {
        val r = call("POST", "/api/projects/$projectId/webhook/rotate") as JSONObject
        return Webhook.from(r.getJSONObject("webhook"))
    }

    // Null fields are left out of the request, so each can be sent alone.
    suspend fun updateConnection(id: Int, mapping: Mapping? = null, notify: Boolean? = null) {
        // If both arguments are null, the PATCH still goes out with an empty object.
        val body = JSONObject()
        mapping?.let { body.put("mapping", it.toJson()) }
        notify?.let { body.put("notify", it) }
        call("PATCH", "/api/connections/$id", body)
    }

    suspend fun sources(): List<LeadSource> {
        val r = call("GET", "/api/sources") as JSONObject
        return r.optJSONArray("sources").objects { LeadSource.from(it) }
    }

    // name is optional.
    suspend fun createSource(kind: String, projectId: Int, name: String? = null): LeadSource {
        // kind and project_id are always sent; only name can be left out.
        val body = JSONObject().put("kind", kind).put("project_id", projectId)
        name?.let { body.put("name", it) }
        val r = call("POST", "/api/sources", body) as JSONObject
        return LeadSource.from(r.getJSONObject("source"))
    }

    // Active and notify are independent switches; a null field is left out
    // of the request, so each can be sent alone or together.
    // Returns the updated source from the server's response.
    suspend fun updateSource(
        id: Int, active: Boolean? = null, notify: Boolean? = null
    ): LeadSource {
        val body = JSONObject()
        active?.let { body.put("active", it) }
        notify?.let { body.put("notify", it) }
        val r = call("PATCH", "/api/sources/$id", body) as JSONObject
        return LeadSource.from(r.getJSONObject("source"))
    }

    suspend fun deleteSource(id: Int) {
        call("DELETE", "/api/sources/$id")
    }

    suspend fun testSource(id: Int): LeadSource {
        val r = call("POST", "/api/sources/$id/test") as JSONObject
        return LeadSource.from(r.getJSONObject("source"))
    }

    suspend fun deleteConnection(id: Int) {
        call("DELETE", "/api/connections/$id")
    }


    // MARK: AI
    suspend fun aiStatus() = AiStatus.from(call("GET", "/api/ai/status") as JSONObject)

    suspend fun aiThreads(): List<AiThread> {
        val r = call("GET", "/api/ai/threads") as JSONObject
        return r.optJSONArray("threads").objects { AiThread.from(it) }
    }

    suspend fun aiThread(id: Int): AiThreadDetail {
        // The whole response object is parsed here, not a nested key as in the list calls.
        return AiThreadDetail.from(call("GET", "/api/ai/threads/$id") as JSONObject)
    }

    suspend fun deleteAiThread(id: Int) {
        call("DELETE", "/api/ai/threads/$id")
    }

}
