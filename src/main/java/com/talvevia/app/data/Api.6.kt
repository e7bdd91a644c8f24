package com.talvevia.app.data

import org.json.JSONArray
import org.json.JSONObject

class Api {
    companion object {
        /**
         * Volatile so a listener assigned on one thread is seen by calls running on another.
         */
        @Volatile
        var onRemindersChanged: (() -> Unit)? = null

        /** True for a write that can change reminders: a non-GET on a reminders path or with a `remind_at` body. */
        fun touchesReminders(method: String, path: String, body: JSONObject?): Boolean =
            method != "GET" && (path.contains("/reminders") || body != null && body.has("remind_at"))
    }

    suspend fun capiQuick(
        projectId: Int,
        datasetId: String? = null,
        datasetName: String? = null,
        create: Boolean = false,
        adAccount: String? = null,
        all: Boolean = false,
    ): CapiQuick {
        // "all" is always sent; the other keys only when given, and "create" only when true.
        val body = JSONObject().put("all", all)
        datasetId?.let { body.put("dataset_id", it) }
        datasetName?.let { body.put("dataset_name", it) }
        if (create) body.put("create", true)
        adAccount?.let { body.put("ad_account", it) }
        return CapiQuick.from(call("POST", "/api/projects/$projectId/capi/quick", body) as JSONObject)
    }

    /** Re-check a project's CAPI setup. */
    suspend fun capiCheck(projectId: Int): CapiStatus =
        CapiStatus.from(call("POST", "/api/projects/$projectId/capi/check") as JSONObject)

    /** Turn forwarding on/off. */
    suspend fun capiSetEnabled(projectId: Int, s: CapiStatus, on: Boolean): CapiStatus =
        CapiStatus.from(call("PUT", "/api/projects/$projectId/capi", s.toJson(on)) as JSONObject)

    /** The AI brief for a lead; `fresh` asks for a new one. */
    suspend fun leadBrief(id: Int, utcOffsetMinutes: Int, fresh: Boolean = false): SavedBrief {
        val body = JSONObject().put("utc_offset", utcOffsetMinutes)
        if (fresh) body.put("fresh", true)
        return SavedBrief.from(call("POST", "/api/leads/$id/ai/brief", body) as JSONObject, "brief")
    }

    /** AI-drafted WhatsApp for a lead. */
    suspend fun leadWhatsapp(
        id: Int, lang: String, goal: String, utcOffsetMinutes: Int,
        purpose: String? = null,
    ): String {
        val body = JSONObject().put("lang", lang).put("goal", goal).put("utc_offset", utcOffsetMinutes)
        if (purpose != null) body.put("purpose", purpose)
        val out = call("POST", "/api/leads/$id/ai/whatsapp", body) as JSONObject
        // Gives an empty string when the reply has no text.
        return out.optString("text")
    }

    suspend fun whatsappOptions(id: Int, utcOffsetMinutes: Int): WhatsAppOptions =
        WhatsAppOptions.from(call("GET", "/api/leads/$id/ai/whatsapp?utc_offset=$utcOffsetMinutes") as JSONObject)

    /** Turn the morning brief on or off; returns the value the server reports. */
    suspend fun setMorningBrief(on: Boolean): Boolean {
        val res = call("PATCH", "/api/me", JSONObject().put("morning_brief", on)) as JSONObject
        // If the reply has no morning_brief field, the requested value is returned.
        return res.optBoolean("morning_brief", on)
    }

    /** Mark a reminder done / re-open it. */
    suspend fun setReminderDone(id: Int, done: Boolean) {
        // A PATCH on a reminders path, so touchesReminders is true for it.
        call("PATCH", "/api/reminders/$id", JSONObject().put("done", done))
    }

    /** Postpone a reminder: move it to a new time (unix seconds). */
    suspend fun moveReminder(id: Int, remindAtSec: Long) {
        // Matches touchesReminders by both its path and its remind_at body.
        call("PATCH", "/api/reminders/$id", JSONObject().put("remind_at", remindAtSec))
    }

    /** Remove a reminder outright. */
    suspend fun deleteReminder(id: Int) {
        call("DELETE", "/api/reminders/$id")
    }

    suspend fun team(): Team = Team.from(call("GET", "/api/team") as JSONObject)

    /**
     * IDs are sorted so the same set always gives the same array, e.g. {3, 1} becomes [1, 3]. The
     * list is sent even when allProjects is true.
     */
    private fun accessJson(role: String, allProjects: Boolean, projectIds: Collection<Int>): JSONObject =
        JSONObject().put("role", role).put("all_projects", allProjects)
            .put("project_ids", JSONArray(projectIds.sorted()))

    /**
     * The email is added to the same access body that updateMember sends.
     */
    suspend fun invite(
        email: String, role: String, allProjects: Boolean, projectIds: Collection<Int>,
    ): Team = Team.from(call(
        "POST", "/api/team",
        accessJson(role, allProjects, projectIds).put("email", email),
    ) as JSONObject)

    suspend fun updateMember(
        id: Int, role: String, allProjects: Boolean, projectIds: Collection<Int>,
    ): Team = Team.from(call("PATCH", "/api/team/$id", accessJson(role, allProjects, projectIds)) as JSONObject)

}
