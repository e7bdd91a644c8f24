package com.talvevia.app.data

import org.json.JSONArray
import org.json.JSONObject

class Api {

    companion object {
        /**
         * Volatile so that a callback assigned on one thread is seen by code reading it on another
         * thread.
         */
        @Volatile
        var onRemindersChanged: (() -> Unit)? = null

        /** GET-ээс бусад хүсэлт сануулгын зам руу эсвэл remind_at талбартай бол сануулгыг өөрчилнө. */
        fun touchesReminders(method: String, path: String, body: JSONObject?): Boolean =
            method != "GET" && ("/reminders" in path || (body != null && body.has("remind_at")))
    }

    suspend fun today(utcOffsetMinutes: Int): TodayData = TodayData.from(call("GET", "/api/today?utc_offset=$utcOffsetMinutes"))

    suspend fun saveRouting(projectId: Int, mode: String, userIds: Collection<Int>, slaMinutes: Int?): Project {
        val body = JSONObject().put("mode", mode)
            .put("user_ids", JSONArray(userIds.sorted()))
            .put("sla_minutes", slaMinutes ?: JSONObject.NULL)
        val res = call("PUT", "/api/projects/$projectId/routing", body)
        return Project.from(res.getJSONObject("project"))
    }

    // --- Сануулга ---
    suspend fun reminders(done: Boolean): List<Reminder> =
        objects(call("GET", "/api/reminders?done=${if (done) 1 else 0}").optJSONArray("reminders")) { Reminder.from(it) }

    // --- Meta (Facebook хуудас/form/lead sync/CAPI) ---
    suspend fun meta(): MetaOverview = MetaOverview.from(call("GET", "/api/meta"))
    suspend fun metaConnectUrl(projectId: Int): String =
        call("POST", "/api/meta/connect", JSONObject().put("project_id", projectId)).getString("url")
    suspend fun metaPageForms(pageId: String): List<MetaPageForm> =
        objects(call("GET", "/api/meta/pages/${enc(pageId)}/forms").optJSONArray("forms")) { MetaPageForm.from(it) }
    suspend fun metaSuggestedMapping(formId: String, pageId: String, projectId: Int): JSONObject =
        call("GET", "/api/meta/forms/${enc(formId)}/questions?page=${enc(pageId)}&project=$projectId").getJSONObject("suggested")
    suspend fun metaConnectForm(projectId: Int, pageId: String, formId: String, mapping: JSONObject?, notify: Boolean, importDays: Int): Pair<MetaForm, Int> {
        val body = JSONObject().put("project_id", projectId).put("page_id", pageId).put("form_id", formId)
            .put("mapping", mapping).put("notify", notify).put("import_days", importDays)
        val res = call("POST", "/api/meta/forms", body)
        // A missing "imported" count reads as 0, but a missing "form" throws.
        return MetaForm.from(res.getJSONObject("form")) to res.optInt("imported")
    }
    suspend fun metaUpdateForm(id: Int, active: Boolean? = null, notify: Boolean? = null): MetaForm {
        // Only non-null arguments become fields, so calling with neither argument sends an empty
        // object.
        val body = JSONObject()
        if (active != null) body.put("active", active)
        if (notify != null) body.put("notify", notify)
        return MetaForm.from(call("PATCH", "/api/meta/forms/$id", body).getJSONObject("form"))
    }
    /** @return (шинэ lead тоо, шинэчилсэн form) */
    suspend fun metaSyncForm(id: Int): Pair<Int, MetaForm> {
        val res = call("POST", "/api/meta/forms/$id/sync")
        return res.optInt("new_leads") to MetaForm.from(res.getJSONObject("form"))
    }
    suspend fun metaDeleteForm(id: Int) { call("DELETE", "/api/meta/forms/$id") }
    suspend fun capi(projectId: Int): CapiStatus = CapiStatus.from(call("GET", "/api/projects/$projectId/capi"))

}
