package com.talvevia.app.data

import org.json.JSONObject

// This file holds one part of the Api class: the calls for team invitations,
// workspaces, sheet info, previews and connections, plus the companion that
// tracks reminder changes. The members used here but declared elsewhere in
// the class are listed below:
//   suspend fun call(method: String, path: String, body: JSONObject? = null, client: OkHttpClient = ...): JSONObject
//   private fun enc(s: String): String
//   private fun accessJson(role: String, allProjects: Boolean, projectIds: Collection<Int>): JSONObject
//   class SheetInfo(name: String, tabs: List<String>)
class Api {

    // --- Workspace / team ----------------------------------------------------

    suspend fun updateInvite(id: Int, role: String, allProjects: Boolean, projectIds: Collection<Int>): Team {
        val r = call("PATCH", "/api/team/invite/$id", accessJson(role, allProjects, projectIds))
        return Team.from(r)
    }

    suspend fun cancelInvite(id: Int): Team {
        val r = call("DELETE", "/api/team/invite/$id")
        return Team.from(r)
    }

    suspend fun removeMember(id: Int): Team {
        val r = call("DELETE", "/api/team/$id")
        return Team.from(r)
    }

    suspend fun invitations(): List<Invitation> {
        val r = call("GET", "/api/invitations")
        return objects(r.optJSONArray("invitations")) { Invitation.from(it) }
    }

    /** Accepts an invitation; a non-blank [code] is sent trimmed. */
    suspend fun acceptInvitation(id: Int, code: String = ""): Me {
        val body = JSONObject()
        // A blank code still sends an empty JSON object.
        if (code.isNotBlank()) body.put("code", code.trim())
        val r = call("POST", "/api/invitations/$id/accept", body)
        return Me.from(r)
    }

    suspend fun declineInvitation(id: Int) {
        call("POST", "/api/invitations/$id/decline")
    }

    suspend fun switchWorkspace(id: Int): Me {
        val r = call("POST", "/api/workspaces/$id/switch")
        return Me.from(r)
    }

    suspend fun createWorkspace(name: String): Me {
        val r = call("POST", "/api/workspaces", JSONObject().put("name", name))
        return Me.from(r)
    }

    suspend fun leaveWorkspace(id: Int): Me {
        val r = call("DELETE", "/api/workspaces/$id/membership")
        return Me.from(r)
    }

    // --- Sources -------------------------------------------------------------

    suspend fun sheetInfo(sheetId: String): SheetInfo {
        val r = call("GET", "/api/sheets/${enc(sheetId)}/tabs")
        val tabs = r.optJSONArray("tabs")
        // A missing name falls back to the sheet id as the title.
        val title = r.optString("name", sheetId)
        // When tabs is absent the range is empty, so the lambda and its !! never run and the list
        // is empty.
        val list = (0 until (tabs?.length() ?: 0)).map { tabs!!.getString(it) }
        return SheetInfo(title, list)
    }

    suspend fun preview(sheetId: String, tab: String, projectId: Int? = null): Preview {
        // The project parameter follows tab, so it starts with "&", and it is omitted when
        // projectId is null.
        val p = if (projectId != null) "&project=$projectId" else ""
        val r = call("GET", "/api/sheets/${enc(sheetId)}/preview?tab=${enc(tab)}$p")
        return Preview.from(r)
    }

    // --- Connections ---------------------------------------------------------

    suspend fun connections(): List<Connection> {
        val r = call("GET", "/api/connections")
        return objects(r.optJSONArray("connections")) { Connection.from(it) }
    }

    companion object {
        @Volatile
        var onRemindersChanged: (() -> Unit)? = null

        /** True if this call plausibly mutates reminders state. */
        fun touchesReminders(method: String, path: String, body: JSONObject?): Boolean {
            // A GET never counts, even on a reminders path.
            if (method == "GET") return false
            // Any other method counts when the path contains "/reminders" anywhere or the body has
            // a remind_at key, even with a null value.
            return path.contains("/reminders") || (body?.has("remind_at") == true)
        }
    }
}
