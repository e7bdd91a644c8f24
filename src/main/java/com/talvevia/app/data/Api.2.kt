package com.talvevia.app.data

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class Api {

    companion object {
        /**
         * Volatile because it may be set and read from different threads. Null means nobody is
         * notified.
         */
        @Volatile
        var onRemindersChanged: (() -> Unit)? = null

        /** Whether a request may change reminders: any non-GET on a reminders
         *  path, or one whose body carries a remind_at field. */
        fun touchesReminders(method: String, path: String, body: JSONObject?): Boolean =
            method != "GET" && ("/reminders" in path || body != null && body.has("remind_at"))
    }

    /** Local cache of the last-synced data, when attached. */
    @Volatile
    var offline: OfflineStore? = null

    /**
     * quickClient is built from this with newBuilder, so both share its connection pool and only
     * the read timeout differs.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Fail-fast client for reads that have a cached answer to fall back on. */
    private val quickClient = client.newBuilder()
        .readTimeout(5, TimeUnit.SECONDS).build()

    // ── Auth ────────────────────────────────────────────────────────────────

    /** Confirm the emailed code for a password reset. Returns the token used
     *  to set the new password. */
    suspend fun verifyResetCode(email: String, code: String): String {
        val body = JSONObject().put("email", email).put("code", code)
        return call("POST", "/api/auth/verify-code", body).getString("reset_token")
    }

    /** Set a new password using the verified reset token. */
    suspend fun resetPassword(resetToken: String, password: String) {
        call("POST", "/api/auth/reset", JSONObject().put("reset_token", resetToken).put("password", password))
    }

    /** Look up a web sign-in QR without approving it; returns what the browser
     *  is asking for so the app can show a confirmation first. */
    suspend fun scanWebSignIn(qr: String): WebSignIn {
        val r = call("POST", "/api/qr-login/scan", JSONObject().put("qr", qr))
        // Missing fields fall back to "A browser", an empty ip and an expires_in of 120.
        return WebSignIn(qr, r.optString("browser", "A browser"), r.optString("ip", ""), r.optInt("expires_in", 120))
    }

    /** Approve or deny a web sign-in QR using the already-signed-in account. */
    suspend fun answerWebSignIn(qr: String, approve: Boolean) {
        val path = if (approve) "/api/qr-login/approve" else "/api/qr-login/deny"
        call("POST", path, JSONObject().put("qr", qr))
    }

    /** Permanently delete this account and all its data. */
    suspend fun deleteAccount(password: String?) {
        val body = JSONObject().put("confirm", "DELETE")
        // The password key is left out entirely when none is given.
        password?.let { body.put("password", it) }
        call("DELETE", "/api/account", body)
    }

    /** Start linking a Google account; returns the URL to open. */
    suspend fun googleLinkUrl(): String =
        call("POST", "/api/google/link").getString("url")

    // ── Read ────────────────────────────────────────────────────────────────

    /** The signed-in account. */
    suspend fun me(quick: Boolean = false): Me {
        // The volatile field is read once, so the hasAccount check and the later use see the same
        // store.
        val store = offline
        // Quick reads use the fail-fast client only when a cached account exists.
        val quickClient = if (quick && store != null && store.hasAccount()) {
            this.quickClient
        } else {
            client
        }
        // This local shadows the field. It is the fail-fast client only for a quick read with a
        // cached account, otherwise the full-timeout client.
        return Me.from(call("GET", "/api/me", client = quickClient))
    }

    suspend fun stats(projectId: Int? = null): Stats {
        // For example, projectId 7 requests /api/stats?project=7.
        val qs = if (projectId == null) "" else "?project=$projectId"
        return Stats.from(call("GET", "/api/stats$qs"))
    }

    // ── Devices ─────────────────────────────────────────────────────────────

    suspend fun registerDevice(token: String, localReminders: Boolean = false) {
        call("POST", "/api/devices",
            JSONObject().put("token", token).put("local_reminders", localReminders))
    }

    suspend fun removeDevice(token: String) {
        call("DELETE", "/api/devices", JSONObject().put("token", token))
    }

    /** Trigger a server sync; returns the number of new leads. */
    suspend fun sync(): Int = call("POST", "/api/sync").optInt("new_leads")

    // ── Leads ───────────────────────────────────────────────────────────────

    suspend fun leads(
        status: String?, assigned: String?, query: String, offset: Int,
        projectId: Int? = null,
    ): Pair<List<Lead>, Int> =
        leads(LeadFilters(setOfNotNull(status), assigned = assigned),
            query, offset, projectId)

    suspend fun leads(
        filters: LeadFilters, query: String, offset: Int,
        projectId: Int? = null,
    ): Pair<List<Lead>, Int> {
        val qs = buildString {
            // Pages hold 50 leads. For example, offset 100 asks for the third page.
            append("?limit=50&offset=$offset")
            if (projectId != null) append("&project=$projectId")
            append(filters.query())
            // A blank query adds no q parameter. Otherwise it is trimmed and then encoded.
            if (query.isNotBlank()) append("&q=${enc(query.trim())}")
        }
        val r = call("GET", "/api/leads$qs")
        return objects(r.optJSONArray("leads")) { Lead.from(it) } to r.optInt("total")
    }

    /** Apply one action to many leads in a single request. */
    suspend fun bulk(
        ids: Collection<Int>, action: String,
        assignedTo: Int? = null, status: String? = null,
    ): BulkResult {
        // Sorting makes the same set of ids produce the same array, whatever the collection's
        // order.
        val body = JSONObject()
            .put("ids", JSONArray(ids.sorted()))
            .put("action", action)
        // assigned_to is always sent for "assign". It uses JSONObject.NULL when there is no
        // assignee, because org.json drops a key whose value is Kotlin null.
        if (action == "assign") body.put("assigned_to", assignedTo ?: JSONObject.NULL)
        // Optional target status for the action.
        status?.let { body.put("status", it) }
        val r = call("POST", "/api/leads/bulk", body)
        // Counts missing from the reply read as 0.
        return BulkResult(r.optInt("updated"), r.optInt("skipped"))
    }

    suspend fun leadDetail(id: Int): LeadDetail =
        LeadDetail.from(call("GET", "/api/leads/$id"))

}
