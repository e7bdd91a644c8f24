/*
 * Wraps the server's JSON API behind one suspend method per endpoint, each building a JSONObject
 * body and funnelling it through the private call(), which runs OkHttp on the IO dispatcher and
 * turns answers into model types through their from() helpers. call() keeps shared state across
 * requests: unreachableUntil opens a quiet window after a network failure, offline holds the
 * on-device store that successful answers are written to, and onNetwork is told whether the server
 * answered or which saved copy was served instead. Writes that touch reminders also fire the
 * companion's onRemindersChanged hook after they succeed. Chat replies skip call() and go through
 * readChat, which reads either a server-sent event stream or a single JSON answer.
 */
package com.talvevia.app.data

import com.talvevia.app.BuildConfig
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the server's JSON API. Throws [ApiException] on errors, read from the server's
 * `{ error, message, code }` answer.
 */
class Api(
    private val tokenProvider: () -> String?,
    private val baseUrl: String = BuildConfig.API_BASE_URL,
) {

    /**
     * The lambda reads prefs.token each time a request is built, so a token saved or cleared after
     * construction applies to the next request.
     */
    constructor(prefs: Prefs) : this({ prefs.token })

    /**
     * Base client for ordinary requests: 15 s to connect and 40 s between reads. The two other
     * clients are derived from it with newBuilder, so they share its connection pool and
     * dispatcher.
     */
    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .build()

    /**
     * Media type for every request body. request() attaches it whether the body comes from the
     * caller or is the empty "{}".
     */
    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * Same settings as client except the read timeout, raised to 120 s, so a response may go up to
     * two minutes between chunks before it fails.
     */
    internal val streamClient: OkHttpClient =
        client.newBuilder().readTimeout(120, TimeUnit.SECONDS).build()

    /**
     * The on-device copy this client falls back to while the server can't be reached. Attached
     * once the store exists.
     */
    @Volatile
    var offline: OfflineStore? = null

    /**
     * Called whenever the network state as seen from here changes: `null` once the server
     * answers, otherwise when the copy in use was saved, or -1 when there is none.
     */
    @Volatile
    var onNetwork: ((Long?) -> Unit)? = null

    /** Until this time, in milliseconds, the server counts as unreachable. */
    @Volatile
    private var unreachableUntil: Long = 0L

    /**
     * callTimeout caps the whole call, from connect to reading the last byte, at
     * QUICK_START_SECONDS. When that limit is hit OkHttp throws an InterruptedIOException, which
     * call() treats like any other IOException and so falls back to the saved copy.
     */
    private val quickClient: OkHttpClient =
        client.newBuilder().callTimeout(QUICK_START_SECONDS, TimeUnit.SECONDS).build()

    /**
     * Clears the quiet window, so the next call that OfflinePolicy keeps tries the network even if
     * a failure happened less than UNREACHABLE_QUIET_MS ago.
     */
    fun tryNetworkAgain() {
        unreachableUntil = 0L
    }

    /**
     * Builds the request without running it. readChat expects a Call, so a chat request can
     * presumably be built here too.
     */
    internal fun request(method: String, path: String, body: JSONObject?): Request {
        // OkHttp's method() rejects a null body for POST, PATCH and PUT, so these three methods
        // are the ones that must always carry one.
        val mediaType = if (method == "POST" || method == "PATCH" || method == "PUT") json else null
        val rawBody = body?.toString()
        val requestBody: RequestBody? =
            when {
                // A caller's body is sent for any method, which is how DELETE requests such as
                // deleteAccount and removeDevice carry their JSON.
                rawBody != null -> rawBody.toRequestBody(json)
                // A POST, PATCH or PUT with no body, such as sync() or declineInvitation(), sends
                // "{}" so OkHttp accepts the request.
                mediaType != null -> "{}".toRequestBody(json)
                else -> null
            }
        // trimEnd keeps a base URL that ends in "/" from producing a double slash, because every
        // path here starts with "/".
        val builder = Request.Builder().url(baseUrl.trimEnd('/') + path).method(method, requestBody)
        // The Authorization header is added only when tokenProvider returns a token. With no token
        // the request goes out unauthenticated.
        tokenProvider()?.let { builder.header("Authorization", "Bearer $it") }
        return builder.build()
    }

    /**
     * Builds the exception for a non-2xx answer. The message comes from "error", then "message",
     * then a generic text with the status code. For example, a 502 with an HTML body is not valid
     * JSON, so obj is null and the result is "Something went wrong (502)" with a null error code.
     */
    private fun errorOf(code: Int, text: String): ApiException {
        val obj = runCatching { JSONObject(text) }.getOrNull()
        val msg = obj?.str("error") ?: obj?.str("message") ?: "Something went wrong ($code)"
        return ApiException(msg, code, obj?.str("code"))
    }

    /**
     * The single route for every endpoint except chat. It runs on Dispatchers.IO because execute()
     * blocks the thread. The client parameter lets me() swap in quickClient, and every other
     * method uses the default client.
     */
    private suspend fun call(method: String, path: String, body: JSONObject? = null, client: OkHttpClient = this.client): JSONObject =
        withContext(Dispatchers.IO) {
            val request = request(method, path, body)
            // offline is read once into a local, so one call uses a single store even if the field
            // is reassigned while it runs.
            val store = offline
            // Only requests that OfflinePolicy keeps may be served from, or written to, the saved
            // copy by path. Without a store nothing is ever kept.
            val keeps = store != null && OfflinePolicy.keeps(method, path)

            // Known unreachable recently: answer from the copy without paying for another wait.
            if (keeps && System.currentTimeMillis() < unreachableUntil) {
                // If no copy is saved, this block does nothing and the request still goes to the
                // network, even inside the quiet window.
                savedCopy(store!!, path)?.let { (obj, savedAt) ->
                    onNetwork?.invoke(savedAt)
                    // Inside the window a saved copy is answered at once. onNetwork gets the
                    // copy's save time, not null, because the server was not reached.
                    return@withContext obj
                }
            }

            // Network path. Any IOException from connecting, sending or reading the body lands in
            // the catch below.
            try {
                val answer =
                    client.newCall(request).execute().use { response ->
                        val raw = response.body?.string().orEmpty()
                        // The whole body is read before the status check, so errorOf can take the
                        // server's error text from it.
                        if (!response.isSuccessful) throw errorOf(response.code, raw)
                        // The hook fires only once the server has accepted the change, and before
                        // the answer is parsed or stored.
                        if (touchesReminders(method, path, body)) onRemindersChanged?.invoke()
                        // An empty or non-JSON success body becomes an empty JSONObject. Callers
                        // that use getJSONObject or getString then throw, while opt* readers fall
                        // back to their defaults.
                        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: JSONObject()
                        // runCatching on the store swallows any failure while saving, so a
                        // successful answer is still returned even if caching breaks.
                        store?.runCatching {
                            // Any answer that scopeOf recognises is saved as the account, whatever
                            // its path, which lets calls such as switchWorkspace or
                            // acceptInvitation refresh the saved account.
                            OfflinePolicy.scopeOf(obj)?.let { putAccount(raw, it) }
                            // The account is kept through putAccount, not by path.
                            if (keeps && path != "/api/me") put(path, raw)
                        }
                        // The parsed object is returned from use(), which closes the response
                        // before the network state is updated.
                        obj
                    }
                // A successful answer ends any quiet window, and onNetwork gets null to report the
                // server as reachable.
                unreachableUntil = 0L
                onNetwork?.invoke(null)
                return@withContext answer
            } catch (e: IOException) {
                // Opens the quiet window. Example: a failure at time t sets unreachableUntil to t
                // + 20000, so calls that OfflinePolicy keeps made over the next 20 s answer from
                // their saved copies without waiting on the network.
                unreachableUntil = System.currentTimeMillis() + UNREACHABLE_QUIET_MS
                // Fall back to the saved copy, if there is one.
                val copy = if (keeps && store != null) savedCopy(store, path) else null
                // onNetwork gets the copy's save time, or -1 when nothing was saved.
                onNetwork?.invoke(copy?.second ?: -1L)
                copy?.first?.let { return@withContext it }
                // Status 0 with OFFLINE_CODE tells callers that no server answer exists, as
                // opposed to an HTTP error from errorOf.
                throw ApiException(OFFLINE_MESSAGE, 0, OFFLINE_CODE)
            }
        }

    /** The saved answer and when it was saved, or `null` when there isn't one. */
    private fun savedCopy(store: OfflineStore, path: String): Pair<JSONObject, Long>? =
        runCatching {
            // The account is read through store.account(), matching how call() stores it through
            // putAccount instead of by path.
            val saved = if (path == "/api/me") store.account() else store.get(path)
            // A saved body that no longer parses, or a store that throws, gives null through
            // runCatching, so a broken copy counts as having no copy.
            saved?.let { JSONObject(it.body) to it.savedAt }
        }.getOrNull()

    /**
     * Form-style encoding in UTF-8, so spaces become "+" and reserved characters are
     * percent-escaped. It is used for query values and for the ids placed in path segments.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    // ---- Auth ----

    suspend fun signup(name: String, email: String, password: String, industry: String = ""): AuthResult =
        AuthResult.from(
            call("POST", "/api/auth/signup", JSONObject().put("name", name).put("email", email).put("password", password).apply { if (industry.isNotBlank()) put("industry", industry) }),
        )

    /**
     * The answer is parsed by AuthResult.from. Wrong credentials reach the caller as the
     * ApiException built by errorOf.
     */
    suspend fun login(email: String, password: String): AuthResult =
        AuthResult.from(call("POST", "/api/auth/login", JSONObject().put("email", email).put("password", password)))

    /**
     * Sends the challenge from an earlier sign-in answer together with the code the user typed.
     */
    suspend fun twoFactor(challenge: String, code: String): AuthResult =
        AuthResult.from(call("POST", "/api/auth/2fa", JSONObject().put("challenge", challenge).put("code", code)))

    /**
     * Starts a password reset.
     *
     * The two numbers are the server's `resend_after` and `expires_in`, defaulting to 30 and 900
     * when the answer leaves them out.
     */
    suspend fun forgotPassword(email: String): CodeSent {
        // optInt falls back to its default both when a key is missing and when its value is not a
        // number.
        val data = call("POST", "/api/auth/forgot", JSONObject().put("email", email))
        return CodeSent(data.optInt("resend_after", 30), data.optInt("expires_in", 900))
    }

    // ── Auth ────────────────────────────────────────────────────────────────

    /** Confirm the emailed code for a password reset. Returns the token used
     *  to set the new password. */
    suspend fun verifyResetCode(email: String, code: String): String {
        val body = JSONObject().put("email", email).put("code", code)
        // getString throws a JSONException when the answer has no "reset_token", so a caller never
        // gets an empty token.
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
        // Fields missing from the answer fall back to "A browser", an empty ip and 120 for
        // expires_in. The original qr is carried along so answerWebSignIn can send it back.
        return WebSignIn(qr, r.optString("browser", "A browser"), r.optString("ip", ""), r.optInt("expires_in", 120))
    }

    /** Approve or deny a web sign-in QR using the already-signed-in account. */
    suspend fun answerWebSignIn(qr: String, approve: Boolean) {
        // Approve and deny use separate endpoints, and both send the same {"qr": ...} body.
        val path = if (approve) "/api/qr-login/approve" else "/api/qr-login/deny"
        call("POST", path, JSONObject().put("qr", qr))
    }

    /** Permanently delete this account and all its data. */
    suspend fun deleteAccount(password: String?) {
        // The "confirm": "DELETE" field is sent on every call. A password is added only when the
        // caller passes one.
        val body = JSONObject().put("confirm", "DELETE")
        password?.let { body.put("password", it) }
        call("DELETE", "/api/account", body)
    }

    /** Start linking a Google account; returns the URL to open. */
    suspend fun googleLinkUrl(): String =
        call("POST", "/api/google/link").getString("url")

    // ── Read ────────────────────────────────────────────────────────────────

    /** The signed-in account. */
    suspend fun me(quick: Boolean = false): Me {
        // On a slow or failing network a quick read gives up after 6 s and, if OfflinePolicy keeps
        // "/api/me", call() returns the saved account. Without a saved account a quick read waits
        // out the normal timeouts instead of failing with nothing to show.
        val store = offline
        // Quick reads use the fail-fast client only when a cached account exists.
        val readClient = if (quick && store != null && store.hasAccount()) {
            this.quickClient
        } else {
            client
        }
        // readClient is the fail-fast client only for a quick read with a cached account, otherwise
        // the full-timeout client.
        return Me.from(call("GET", "/api/me", client = readClient))
    }

    suspend fun stats(projectId: Int? = null): Stats {
        // With no project the path is plain "/api/stats". Project 4 gives "/api/stats?project=4".
        val qs = if (projectId == null) "" else "?project=$projectId"
        return Stats.from(call("GET", "/api/stats$qs"))
    }

    // ── Devices ─────────────────────────────────────────────────────────────

    suspend fun registerDevice(token: String, localReminders: Boolean = false) {
        // local_reminders is sent on every call, false by default.
        call("POST", "/api/devices",
            JSONObject().put("token", token).put("local_reminders", localReminders))
    }

    suspend fun removeDevice(token: String) {
        // A DELETE with a JSON body naming the push token to remove.
        call("DELETE", "/api/devices", JSONObject().put("token", token))
    }

    /** Trigger a server sync; returns the number of new leads. */
    suspend fun sync(): Int = call("POST", "/api/sync").optInt("new_leads")

    // ── Leads ───────────────────────────────────────────────────────────────

    suspend fun leads(
        status: String?, assigned: String?, query: String, offset: Int,
        projectId: Int? = null,
    ): Pair<List<Lead>, Int> =
        leads(LeadFilters(setOfNotNull(status), assignee = assigned),
            query, offset, projectId)

    /**
     * Fetches one page of 50 leads and returns them with the total the server reports, which is 0
     * if the answer leaves it out.
     */
    suspend fun leads(
        filters: LeadFilters, query: String, offset: Int,
        projectId: Int? = null,
    ): Pair<List<Lead>, Int> {
        // Example: offset 100, project 3 and query " acme " give "?limit=50&offset=100&project=3",
        // then the text of filters.query(), then "&q=acme". Trimming comes before encoding, and a
        // blank query adds no q parameter.
        val qs = buildString {
            append("?limit=50&offset=$offset")
            if (projectId != null) append("&project=$projectId")
            append(filters.query())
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
        // ids are sorted so the same selection always produces the same body, whatever order the
        // collection gives.
        val body = JSONObject()
            .put("ids", JSONArray(ids.sorted()))
            .put("action", action)
        // assigned_to is sent only for "assign". A null assignee is sent as JSON null, because
        // JSONObject.put with a null value removes the key instead of writing it.
        if (action == "assign") body.put("assigned_to", assignedTo ?: JSONObject.NULL)
        // Optional target status for the action.
        status?.let { body.put("status", it) }
        val r = call("POST", "/api/leads/bulk", body)
        // Counts missing from the answer read as 0.
        return BulkResult(r.optInt("updated"), r.optInt("skipped"))
    }

    /**
     * The full lead record as parsed by LeadDetail.from.
     */
    suspend fun leadDetail(id: Int): LeadDetail =
        LeadDetail.from(call("GET", "/api/leads/$id"))

    /**
     * Optional fields are left out when null. assign_to_me is sent only when true, while custom is
     * always sent, as an empty object when the map is empty.
     */
    suspend fun createLead(
        projectId: Int?, name: String, phone: String, email: String, city: String,
        status: String?, custom: Map<Int, String>, source: String?, assignToMe: Boolean,
    ): Lead {
        val body = JSONObject()
            .put("name", name).put("phone", phone).put("email", email).put("city", city)
        projectId?.let { body.put("project_id", it) }
        status?.let { body.put("status", it) }
        source?.let { body.put("source", it) }
        if (assignToMe) body.put("assign_to_me", true)
        body.put("custom", customJson(custom))
        // getJSONObject throws if the answer has no "lead".
        return call("POST", "/api/leads", body).getJSONObject("lead").let(Lead::from)
    }

    /** custom is {id: value}; the JSON keys are the ids as strings. */
    private fun customJson(values: Map<Int, String>): JSONObject =
        JSONObject().also { j -> values.forEach { (id, v) -> j.put(id.toString(), v) } }

    /**
     * Sends every editable field together, not only the changed ones, and routes through
     * updateLead's PATCH.
     */
    suspend fun editLead(
        id: Int, name: String, phone: String, email: String, city: String, custom: Map<Int, String>,
    ): Lead {
        val body = JSONObject()
            .put("name", name).put("phone", phone).put("email", email).put("city", city)
            .put("custom", customJson(custom))
        return updateLead(id, body)
    }

    /**
     * Lists projects from the answer's "projects" array.
     */
    suspend fun projects(): List<Project> =
        objects(call("GET", "/api/projects").optJSONArray("projects")) { Project.from(it) }

    /**
     * getJSONObject throws if the answer has no "project".
     */
    suspend fun project(id: Int): Project =
        call("GET", "/api/projects/$id").getJSONObject("project").let(Project::from)

    /**
     * description and industry are always sent, as empty strings by default.
     */
    suspend fun createProject(name: String, color: String, description: String = "", industry: String = ""): Project =
        call(
            "POST", "/api/projects",
            JSONObject().put("name", name).put("color", color)
                .put("description", description).put("industry", industry),
        ).getJSONObject("project").let(Project::from)

    /**
     * Lists the available industries from the answer's "industries" array.
     */
    suspend fun industries(): List<Industry> =
        objects(call("GET", "/api/industries").optJSONArray("industries")) { Industry.from(it) }

    /**
     * A PUT with one "industry" field.
     */
    suspend fun setIndustry(industry: String) {
        call("PUT", "/api/industry", JSONObject().put("industry", industry))
    }

    /**
     * The brief is trimmed before it is turned into JSON, and it is the only field this PATCH
     * sends.
     */
    suspend fun updateProjectBrief(id: Int, brief: ProjectBrief): Project =
        call(
            "PATCH", "/api/projects/$id",
            JSONObject().put("brief", brief.trimmed().toJson()),
        ).getJSONObject("project").let(Project::from)

    /**
     * Shares the PATCH endpoint with updateProjectBrief but sends name, color and description
     * instead of the brief.
     */
    suspend fun updateProject(id: Int, name: String, color: String, description: String): Project =
        call(
            "PATCH", "/api/projects/$id",
            JSONObject().put("name", name).put("color", color)
                .put("description", description),
        ).getJSONObject("project").let(Project::from)

    suspend fun deleteProject(id: Int) {
        call("DELETE", "/api/projects/$id")
    }

    /**
     * Sends the whole list in order. A status keeps its key only when the key is non-empty and
     * PipelineEditor.isUnsaved does not flag it, so statuses created locally go out with label,
     * color and enabled only. The returned list is the one the server saved.
     */
    suspend fun saveStatuses(projectId: Int, statuses: List<Status>): List<Status> {
        val arr = JSONArray()
        statuses.forEach { s ->
            arr.put(JSONObject().put("label", s.label).put("color", s.color).put("enabled", s.enabled).apply {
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

    /**
     * Columns marked isNew are sent without an id and the rest keep theirs. The server's returned
     * list is parsed and returned.
     */
    suspend fun saveColumns(projectId: Int, columns: List<CustomColumn>): List<CustomColumn> {
        val arr = JSONArray()
        columns.forEach { c ->
            arr.put(JSONObject().put("label", c.label).apply {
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

    /**
     * The shared PATCH for leads, used by editLead and by callers that build their own patch. A
     * patch with "remind_at" also fires onRemindersChanged.
     */
    suspend fun updateLead(id: Int, patch: JSONObject): Lead =
        call("PATCH", "/api/leads/$id", patch).getJSONObject("lead").let(Lead::from)

    /**
     * A DELETE with no body.
     */
    suspend fun deleteLead(id: Int) {
        call("DELETE", "/api/leads/$id")
    }

    suspend fun addNote(leadId: Int, body: String, important: Boolean = false): Note {
        // getJSONObject throws if "note" is absent.
        val r = call("POST", "/api/leads/$leadId/notes",
            JSONObject().put("body", body).put("important", important))
        return Note.from(r.getJSONObject("note"))
    }

    /** Mark a note as "⭐ important" / unmark it. */
    suspend fun setNoteImportant(noteId: Int, important: Boolean): Note {
        // A PATCH with only the "important" flag. getJSONObject throws if the answer has no
        // "note".
        val r = call("PATCH", "/api/notes/$noteId",
            JSONObject().put("important", important))
        return Note.from(r.getJSONObject("note"))
    }

    /**
     * remind_at is in seconds. The path contains "/reminders", so a successful call fires
     * onRemindersChanged.
     */
    suspend fun addReminder(leadId: Int, remindAtSec: Long, text: String) {
        call("POST", "/api/leads/$leadId/reminders",
            JSONObject().put("remind_at", remindAtSec).put("text", text))
    }

    /**
     * move_status is appended to the form's own JSON and defaults to true.
     */
    suspend fun addVisit(leadId: Int, form: VisitForm, moveStatus: Boolean = true): VisitSaved {
        val body = form.toJson().put("move_status", moveStatus)
        return VisitSaved.from(call("POST", "/api/leads/$leadId/visits", body))
    }

    /**
     * The body is sent as given. If it holds "remind_at", the reminders hook fires after success.
     */
    suspend fun updateVisit(id: Int, body: JSONObject): VisitSaved =
        VisitSaved.from(call("PATCH", "/api/visits/$id", body))

    /** Calendar for the period from..to; user and types are optional filters. */
    suspend fun calendar(from: Long, to: Long, user: String? = null, types: String? = null): CalendarData {
        // Example: from 10, to 20 and user "a b" give "from=10&to=20&user=a+b". Null filters add
        // nothing.
        val q = "from=$from&to=$to" +
            (if (user == null) "" else "&user=${enc(user)}") +
            (if (types == null) "" else "&types=${enc(types)}")
        return CalendarData.from(call("GET", "/api/calendar?$q"))
    }

    /** Log a call outcome by hand. */
    suspend fun logCall(leadId: Int, outcome: CallOutcome, note: String = "", status: String? = null, remindAt: Long? = null): LeadDetail {
        val body = JSONObject().put("outcome", outcome.key)
        if (note.isNotBlank()) body.put("note", note.trim())
        if (status != null) body.put("status", status)
        if (remindAt != null) body.put("remind_at", remindAt)
        return LeadDetail.from(call("POST", "/api/leads/$leadId/calls", body))
    }

    /** Auto-log a finished call (auto = true); key is sent as call_key.
     *  Returns call_id. */
    suspend fun logPhoneCall(leadId: Int, outcome: CallOutcome, direction: String, duration: Int,
                             key: String, note: String = "", status: String? = null,
                             remindAt: Long? = null): Int {
        // Always marked auto with its call_key. Optional fields follow the same rules as logCall.
        val body = JSONObject()
            .put("outcome", outcome.key).put("direction", direction)
            .put("duration", duration).put("auto", true).put("call_key", key)
        if (note.isNotBlank()) body.put("note", note.trim())
        if (status != null) body.put("status", status)
        if (remindAt != null) body.put("remind_at", remindAt)
        // Same endpoint as logCall, but here only the new call id is read from the answer.
        val r = call("POST", "/api/leads/$leadId/calls", body)
        // Returns 0 when the answer has no usable call_id.
        return r.optInt("call_id", 0)
    }

    /** Add to a call record: note, status, reminder. */
    suspend fun updateCall(callId: Int, note: String, status: String?, remindAt: Long?): LeadDetail {
        // Unlike logCall, the note is sent on every call, trimmed, even when empty.
        val body = JSONObject().put("note", note.trim())
        if (status != null) body.put("status", status)
        if (remindAt != null) body.put("remind_at", remindAt)
        return LeadDetail.from(call("PATCH", "/api/calls/$callId", body))
    }

    // ───── Reports per team member ─────

    /** Report for one team member over from..to; utc_offset is the offset in minutes. */
    suspend fun memberReport(userId: Int, from: Long, to: Long, utcOffsetMinutes: Int): MemberReport {
        // All four values go in the query string, with utc_offset in minutes.
        val q = "from=$from&to=$to&utc_offset=$utcOffsetMinutes"
        return MemberReport.from(call("GET", "/api/team/$userId/report?$q"))
    }

    // ───── Phone lookup ─────

    /** Find a lead by phone number. */
    suspend fun lookupNumber(phone: String, detail: Boolean = false): NumberLookup {
        // The phone number is encoded, and detail=1 is added only when detail is true.
        val q = "phone=${enc(phone)}" + if (detail) "&detail=1" else ""
        return NumberLookup.from(call("GET", "/api/leads/lookup?$q"))
    }

    /**
     * utc_offset is passed in minutes, as in the other day-based reads.
     */
    suspend fun today(utcOffsetMinutes: Int): TodayData = TodayData.from(call("GET", "/api/today?utc_offset=$utcOffsetMinutes"))

    /**
     * user_ids are sorted for a stable body. A null SLA is sent as an explicit JSON null, because
     * a plain null would drop the key.
     */
    suspend fun saveRouting(projectId: Int, mode: String, userIds: Collection<Int>, slaMinutes: Int?): Project {
        val body = JSONObject().put("mode", mode)
            .put("user_ids", JSONArray(userIds.sorted()))
            .put("sla_minutes", slaMinutes ?: JSONObject.NULL)
        // A PUT to the project's routing endpoint. The answer must contain "project" or
        // getJSONObject throws.
        val res = call("PUT", "/api/projects/$projectId/routing", body)
        return Project.from(res.getJSONObject("project"))
    }

    // --- Reminders ---
    suspend fun reminders(done: Boolean): List<Reminder> =
        objects(call("GET", "/api/reminders?done=${if (done) 1 else 0}").optJSONArray("reminders")) { Reminder.from(it) }

    // --- Meta (Facebook page/form/lead sync/CAPI) ---
    suspend fun meta(): MetaOverview = MetaOverview.from(call("GET", "/api/meta"))
    /**
     * getString throws if the answer has no "url".
     */
    suspend fun metaConnectUrl(projectId: Int): String =
        call("POST", "/api/meta/connect", JSONObject().put("project_id", projectId)).getString("url")
    /**
     * pageId is encoded before it goes into the path.
     */
    suspend fun metaPageForms(pageId: String): List<MetaPageForm> =
        objects(call("GET", "/api/meta/pages/${enc(pageId)}/forms").optJSONArray("forms")) { MetaPageForm.from(it) }
    /**
     * Returns only the "suggested" object, and throws if the answer lacks it.
     */
    suspend fun metaSuggestedMapping(formId: String, pageId: String, projectId: Int): JSONObject =
        call("GET", "/api/meta/forms/${enc(formId)}/questions?page=${enc(pageId)}&project=$projectId").getJSONObject("suggested")
    /**
     * A null mapping is removed by JSONObject.put, so no mapping key is sent. Returns the form and
     * the imported count, which is 0 when missing.
     */
    suspend fun metaConnectForm(projectId: Int, pageId: String, formId: String, mapping: JSONObject?, notify: Boolean, importDays: Int): Pair<MetaForm, Int> {
        val body = JSONObject().put("project_id", projectId).put("page_id", pageId).put("form_id", formId)
            .put("mapping", mapping).put("notify", notify).put("import_days", importDays)
        val res = call("POST", "/api/meta/forms", body)
        return MetaForm.from(res.getJSONObject("form")) to res.optInt("imported")
    }
    /**
     * Only non-null switches are sent. With both null the PATCH body is an empty object.
     */
    suspend fun metaUpdateForm(id: Int, active: Boolean? = null, notify: Boolean? = null): MetaForm {
        val body = JSONObject()
        if (active != null) body.put("active", active)
        if (notify != null) body.put("notify", notify)
        return MetaForm.from(call("PATCH", "/api/meta/forms/$id", body).getJSONObject("form"))
    }
    /** @return (new lead count, updated form) */
    suspend fun metaSyncForm(id: Int): Pair<Int, MetaForm> {
        // A POST with no body, so request() sends "{}". new_leads reads as 0 when missing.
        val res = call("POST", "/api/meta/forms/$id/sync")
        return res.optInt("new_leads") to MetaForm.from(res.getJSONObject("form"))
    }
    /**
     * A DELETE with no body.
     */
    suspend fun metaDeleteForm(id: Int) { call("DELETE", "/api/meta/forms/$id") }
    /**
     * Parses the project's CAPI status from the whole answer.
     */
    suspend fun capi(projectId: Int): CapiStatus = CapiStatus.from(call("GET", "/api/projects/$projectId/capi"))

    suspend fun capiQuick(
        projectId: Int,
        datasetId: String? = null,
        datasetName: String? = null,
        create: Boolean = false,
        adAccount: String? = null,
        all: Boolean = false,
    ): CapiQuick {
        // all is sent on every call. Each dataset or ad account field is added only when given,
        // and create only when true.
        val body = JSONObject().put("all", all)
        datasetId?.let { body.put("dataset_id", it) }
        datasetName?.let { body.put("dataset_name", it) }
        if (create) body.put("create", true)
        adAccount?.let { body.put("ad_account", it) }
        return CapiQuick.from(call("POST", "/api/projects/$projectId/capi/quick", body))
    }

    /** Re-check a project's CAPI setup. */
    suspend fun capiCheck(projectId: Int): CapiStatus =
        CapiStatus.from(call("POST", "/api/projects/$projectId/capi/check"))

    /** Turn forwarding on/off. */
    suspend fun capiSetEnabled(projectId: Int, s: CapiStatus, on: Boolean): CapiStatus =
        CapiStatus.from(call("PUT", "/api/projects/$projectId/capi", s.toJson(on)))

    /** The AI brief for a lead; `fresh` asks for a new one. */
    suspend fun leadBrief(id: Int, utcOffsetMinutes: Int, fresh: Boolean = false): SavedBrief {
        // fresh is sent only when true. The answer is parsed by SavedBrief.from with the "brief"
        // key.
        val body = JSONObject().put("utc_offset", utcOffsetMinutes)
        if (fresh) body.put("fresh", true)
        return SavedBrief.from(call("POST", "/api/leads/$id/ai/brief", body), "brief")
    }

    /** AI-drafted WhatsApp for a lead. */
    suspend fun leadWhatsapp(
        id: Int, lang: String, goal: String, utcOffsetMinutes: Int,
        purpose: String? = null,
    ): String {
        // purpose is left out when null.
        val body = JSONObject().put("lang", lang).put("goal", goal).put("utc_offset", utcOffsetMinutes)
        if (purpose != null) body.put("purpose", purpose)
        val out = call("POST", "/api/leads/$id/ai/whatsapp", body)
        // optString returns an empty string when "text" is missing.
        return out.optString("text")
    }

    /**
     * The options are read with a GET carrying the offset in minutes.
     */
    suspend fun whatsappOptions(id: Int, utcOffsetMinutes: Int): WhatsAppOptions =
        WhatsAppOptions.from(call("GET", "/api/leads/$id/ai/whatsapp?utc_offset=$utcOffsetMinutes"))

    /** Turn the morning brief on or off; returns the value the server reports. */
    suspend fun setMorningBrief(on: Boolean): Boolean {
        // A PATCH to "/api/me". It has no "/reminders" path and no remind_at, so it does not fire
        // the reminders hook.
        val res = call("PATCH", "/api/me", JSONObject().put("morning_brief", on))
        // If the answer leaves out morning_brief, the requested value is returned.
        return res.optBoolean("morning_brief", on)
    }

    /** Mark a reminder done / re-open it. */
    suspend fun setReminderDone(id: Int, done: Boolean) {
        // The path contains "/reminders", so a successful change fires onRemindersChanged.
        call("PATCH", "/api/reminders/$id", JSONObject().put("done", done))
    }

    /** Postpone a reminder: move it to a new time (unix seconds). */
    suspend fun moveReminder(id: Int, remindAtSec: Long) {
        // Same endpoint as setReminderDone but sends only the new time, in seconds. It fires the
        // hook by both path and body.
        call("PATCH", "/api/reminders/$id", JSONObject().put("remind_at", remindAtSec))
    }

    /** Remove a reminder outright. */
    suspend fun deleteReminder(id: Int) {
        // A DELETE under "/reminders", so it also fires the hook.
        call("DELETE", "/api/reminders/$id")
    }

    /**
     * The team as parsed by Team.from.
     */
    suspend fun team(): Team = Team.from(call("GET", "/api/team"))

    /**
     * The access body shared by invite, updateMember and updateInvite. project_ids are sorted and
     * always sent, even when all_projects is true.
     */
    private fun accessJson(role: String, allProjects: Boolean, projectIds: Collection<Int>): JSONObject =
        JSONObject().put("role", role).put("all_projects", allProjects)
            .put("project_ids", JSONArray(projectIds.sorted()))

    /**
     * Adds the email to the shared access body and returns the refreshed team.
     */
    suspend fun invite(
        email: String, role: String, allProjects: Boolean, projectIds: Collection<Int>,
    ): Team = Team.from(call(
        "POST", "/api/team",
        accessJson(role, allProjects, projectIds).put("email", email),
    ))

    /**
     * Same access body as invite, without an email.
     */
    suspend fun updateMember(
        id: Int, role: String, allProjects: Boolean, projectIds: Collection<Int>,
    ): Team = Team.from(call("PATCH", "/api/team/$id", accessJson(role, allProjects, projectIds)))

    // --- Workspace / team ----------------------------------------------------

    suspend fun updateInvite(id: Int, role: String, allProjects: Boolean, projectIds: Collection<Int>): Team {
        // Edits a pending invite's access and returns the team.
        val r = call("PATCH", "/api/team/invite/$id", accessJson(role, allProjects, projectIds))
        return Team.from(r)
    }

    /**
     * Cancels a pending invite and returns the team without it.
     */
    suspend fun cancelInvite(id: Int): Team {
        val r = call("DELETE", "/api/team/invite/$id")
        return Team.from(r)
    }

    /**
     * Each change to team membership answers with the whole team.
     */
    suspend fun removeMember(id: Int): Team {
        val r = call("DELETE", "/api/team/$id")
        return Team.from(r)
    }

    /**
     * Lists invitations from the answer's "invitations" array.
     */
    suspend fun invitations(): List<Invitation> {
        val r = call("GET", "/api/invitations")
        return objects(r.optJSONArray("invitations")) { Invitation.from(it) }
    }

    /** Accepts an invitation; a non-blank [code] is sent trimmed. */
    suspend fun acceptInvitation(id: Int, code: String = ""): Me {
        // Without a non-blank code the body stays an empty JSON object.
        val body = JSONObject()
        if (code.isNotBlank()) body.put("code", code.trim())
        // The answer is the account, parsed as Me. Through scopeOf in call() it may also be saved
        // as the account.
        val r = call("POST", "/api/invitations/$id/accept", body)
        return Me.from(r)
    }

    /**
     * A POST with no body, so request() sends "{}".
     */
    suspend fun declineInvitation(id: Int) {
        call("POST", "/api/invitations/$id/decline")
    }

    /**
     * Returns the account after switching, so callers get the new workspace context from this one
     * answer.
     */
    suspend fun switchWorkspace(id: Int): Me {
        val r = call("POST", "/api/workspaces/$id/switch")
        return Me.from(r)
    }

    /**
     * Creating a workspace answers with the account, as switching does.
     */
    suspend fun createWorkspace(name: String): Me {
        val r = call("POST", "/api/workspaces", JSONObject().put("name", name))
        return Me.from(r)
    }

    /**
     * Leaving uses a DELETE on the membership and returns the updated account.
     */
    suspend fun leaveWorkspace(id: Int): Me {
        val r = call("DELETE", "/api/workspaces/$id/membership")
        return Me.from(r)
    }

    // --- Sources -------------------------------------------------------------

    suspend fun sheetInfo(sheetId: String): SheetInfo {
        // The sheet id is encoded into the path.
        val r = call("GET", "/api/sheets/${enc(sheetId)}/tabs")
        val tabs = r.optJSONArray("tabs")
        // optString falls back to the sheet id when the answer has no "name".
        val title = r.optString("name", sheetId)
        // A missing "tabs" array gives an empty list. getString throws on a tab entry that is not
        // a string.
        val list = (0 until (tabs?.length() ?: 0)).map { tabs!!.getString(it) }
        return SheetInfo(title, list)
    }

    /**
     * tab is always sent. The project parameter is added only when given.
     */
    suspend fun preview(sheetId: String, tab: String, projectId: Int? = null): Preview {
        val p = if (projectId != null) "&project=$projectId" else ""
        val r = call("GET", "/api/sheets/${enc(sheetId)}/preview?tab=${enc(tab)}$p")
        return Preview.from(r)
    }

    // --- Connections ---------------------------------------------------------

    suspend fun connections(): List<Connection> {
        // Lists connections from the answer's "connections" array.
        val r = call("GET", "/api/connections")
        return objects(r.optJSONArray("connections")) { Connection.from(it) }
    }

    // Connects the sheet's tabs, each with its column mapping, to a project.
    suspend fun connect(
        projectId: Int, sheetId: String, tabs: List<Pair<String, Mapping>>, notify: Boolean
    ): ConnectResult {
        // One source per tab, in the order of the list, each with its own mapping.
        val srcs = JSONArray()
        for ((tab, mapping) in tabs) {
            srcs.put(JSONObject().put("tab", tab).put("mapping", mapping.toJson()))
        }
        val resp = call("POST", "/api/connections", JSONObject()
            .put("project_id", projectId)
            .put("spreadsheet_id", sheetId)
            .put("sources", srcs)
            .put("notify", notify))
        // Without a connections array, count one connection.
        val made = resp.optJSONArray("connections")?.length() ?: 1
        // A missing imported count gives 0, and a missing limit flag gives false.
        return ConnectResult(resp.optInt("imported"), resp.optBoolean("limit_reached"), made)
    }

    /**
     * getJSONObject throws if the answer has no "webhook".
     */
    suspend fun webhook(projectId: Int): Webhook {
        val r = call("GET", "/api/projects/$projectId/webhook")
        return Webhook.from(r.getJSONObject("webhook"))
    }

    // Replaces the secret.
    suspend fun rotateWebhook(projectId: Int): Webhook {
        // A POST with no body. It returns the webhook as it stands after rotation.
        val r = call("POST", "/api/projects/$projectId/webhook/rotate")
        return Webhook.from(r.getJSONObject("webhook"))
    }

    // Null fields are left out of the request, so each can be sent alone.
    suspend fun updateConnection(id: Int, mapping: Mapping? = null, notify: Boolean? = null) {
        // With both arguments null the PATCH body is an empty object.
        val body = JSONObject()
        mapping?.let { body.put("mapping", it.toJson()) }
        notify?.let { body.put("notify", it) }
        call("PATCH", "/api/connections/$id", body)
    }

    /**
     * objects is called on the nullable array from optJSONArray.
     */
    suspend fun sources(): List<LeadSource> {
        val r = call("GET", "/api/sources")
        return r.optJSONArray("sources").objects { LeadSource.from(it) }
    }

    // name is optional.
    suspend fun createSource(kind: String, projectId: Int, name: String? = null): LeadSource {
        // kind and project_id are always sent. The name is sent only when given.
        val body = JSONObject().put("kind", kind).put("project_id", projectId)
        name?.let { body.put("name", it) }
        val r = call("POST", "/api/sources", body)
        return LeadSource.from(r.getJSONObject("source"))
    }

    // Active and notify are independent switches; a null field is left out
    // of the request, so each can be sent alone or together.
    // Returns the updated source from the server's response.
    suspend fun updateSource(
        id: Int, active: Boolean? = null, notify: Boolean? = null
    ): LeadSource {
        // As in updateConnection, an empty body results when both switches are null.
        val body = JSONObject()
        active?.let { body.put("active", it) }
        notify?.let { body.put("notify", it) }
        val r = call("PATCH", "/api/sources/$id", body)
        return LeadSource.from(r.getJSONObject("source"))
    }

    /**
     * A DELETE with no body.
     */
    suspend fun deleteSource(id: Int) {
        call("DELETE", "/api/sources/$id")
    }

    /**
     * A POST with no body. It returns the source as the server reports it after the test.
     */
    suspend fun testSource(id: Int): LeadSource {
        val r = call("POST", "/api/sources/$id/test")
        return LeadSource.from(r.getJSONObject("source"))
    }

    /**
     * A DELETE with no body.
     */
    suspend fun deleteConnection(id: Int) {
        call("DELETE", "/api/connections/$id")
    }


    // MARK: AI
    suspend fun aiStatus() = AiStatus.from(call("GET", "/api/ai/status"))

    /**
     * Lists threads from the answer's "threads" array.
     */
    suspend fun aiThreads(): List<AiThread> {
        val r = call("GET", "/api/ai/threads")
        return r.optJSONArray("threads").objects { AiThread.from(it) }
    }

    /**
     * The whole answer is parsed as one thread's detail.
     */
    suspend fun aiThread(id: Int): AiThreadDetail {
        return AiThreadDetail.from(call("GET", "/api/ai/threads/$id"))
    }

    /**
     * A DELETE with no body.
     */
    suspend fun deleteAiThread(id: Int) {
        call("DELETE", "/api/ai/threads/$id")
    }

    /**
     * "action" is required, while "lead" is parsed only when the answer has one, so the result's
     * lead may be null.
     */
    suspend fun confirmAiAction(id: Int): AiActionResult {
        val data = call("POST", "/api/ai/actions/$id/confirm")
        val action = AiCard.Action.from(data.getJSONObject("action"))
        val lead = data.optJSONObject("lead")?.let { Lead.from(it) }
        return AiActionResult(action, lead)
    }

    /**
     * Cancelling answers with the action only, with no lead.
     */
    suspend fun cancelAiAction(id: Int): AiCard.Action =
        AiCard.Action.from(call("POST", "/api/ai/actions/$id/cancel").getJSONObject("action"))

    /**
     * Same answer shape as confirmAiAction.
     */
    suspend fun undoAiAction(id: Int): AiActionResult {
        val data = call("POST", "/api/ai/actions/$id/undo")
        val action = AiCard.Action.from(data.getJSONObject("action"))
        val lead = data.optJSONObject("lead")?.let { Lead.from(it) }
        return AiActionResult(action, lead)
    }

    /**
     * Returns the vote the server reports, or the one sent when the answer has no "vote".
     */
    suspend fun rateAiAnswer(messageId: Int, vote: String, note: String = ""): String =
        call(
            "POST",
            "/api/ai/messages/$messageId/feedback",
            JSONObject().put("vote", vote).put("note", note),
        ).str("vote") ?: vote

    /**
     * coroutineScope returns only after aiChatBody and any child coroutines started in this scope
     * have finished, and a failure in one of them cancels the scope.
     */
    suspend fun aiChat(
        message: String,
        threadId: Int?,
        utcOffsetMinutes: Int? = null,
        onEvent: suspend (AiChatEvent) -> Unit
    ): Unit = coroutineScope {
        aiChatBody(message, threadId, utcOffsetMinutes, onEvent)
    }

    /** Executes [call] and emits each chat event, from either an SSE stream or a plain JSON reply. */
    @Throws(ApiException::class, IOException::class)
    internal fun readChat(call: Call, emit: (AiChatEvent) -> Unit) {
        // Blocks the calling thread while executing, so it should run off the main thread. use()
        // closes the response on every exit, including a throw.
        call.execute().use { response ->
            if (!response.isSuccessful) {
                // A non-2xx status throws before any event is emitted, with the message built by
                // errorOf.
                throw errorOf(response.code, response.body?.string() ?: "")
            }
            // A missing Content-Type header reads as empty, so the reply is handled as plain JSON.
            val contentType = response.header("Content-Type").orEmpty()
            // A response with no body ends the read without emitting anything.
            val reader = response.body ?: return
            // Any content type that does not mention "event-stream" is read as one JSON document.
            if (!contentType.contains("event-stream")) {
                // Non-stream fallback.
                val data = runCatching { JSONObject(reader.string()) }.getOrNull()
                    ?: throw ApiException("Something went wrong. Try again.", response.code)
                // A single JSON reply may still yield several events through AiChatEvent.fromJson.
                for (event in AiChatEvent.fromJson(data)) emit(event)
                return
            }
            // The stream is read line by line as it arrives, so events are emitted before the
            // reply finishes.
            val source = reader.source()
            val parser = SseParser()
            while (true) {
                // readUtf8Line returns null at the end of the stream, which ends the loop.
                val line = source.readUtf8Line() ?: break
                parser.line(line)?.let { sse -> AiChatEvent.from(sse)?.let(emit) }
            }
            // Emits any event that parser.finish() still returns once the stream has ended.
            parser.finish()?.let { sse -> AiChatEvent.from(sse)?.let(emit) }
        }
    }

    /** Outcome of a bulk update: how many items were updated and how many were skipped. */
    data class BulkResult(val updated: Int, val skipped: Int)

    /**
     * The two wait times read in forgotPassword, which default to 30 and 900.
     */
    data class CodeSent(val resendAfter: Int, val expiresIn: Int)

    /** Outcome of a connect: how many items were imported and whether a limit was reached. */
    data class ConnectResult(val imported: Int, val limitReached: Boolean, val connected: Int = 1)

    /** A spreadsheet: its name and its tab names. */
    data class SheetInfo(val name: String, val tabs: List<String>)

    /**
     * What scanWebSignIn reports. qr is kept so answerWebSignIn can send it back.
     */
    data class WebSignIn(val qr: String, val browser: String, val ip: String, val expiresIn: Int)

    /**
     * Shared across all Api instances: the offline markers, the time limits and the reminder hook.
     */
    companion object {
        /** Reported when the server can't be reached and there is no saved copy to show instead. */
        const val OFFLINE_CODE = "offline"
        /**
         * Message on the ApiException thrown when the network fails and there is no saved copy.
         */
        const val OFFLINE_MESSAGE = "No internet connection"

        /** Call deadline, in seconds, for the quick client; far shorter than the general timeouts. */
        const val QUICK_START_SECONDS = 6L
        /**
         * How long, in milliseconds, after a network failure that call() serves saved copies
         * without trying the network: 20 s.
         */
        const val UNREACHABLE_QUIET_MS = 20_000L

        /** Called after a successful request that changes reminders, see [touchesReminders]. */
        @Volatile
        var onRemindersChanged: (() -> Unit)? = null

        /**
         * True for any method other than GET whose path contains "/reminders" or whose body has
         * "remind_at". Example: PATCH "/api/leads/7" with remind_at gives true, DELETE
         * "/api/reminders/3" gives true, and GET "/api/reminders?done=0" gives false.
         */
        fun touchesReminders(method: String, path: String, body: JSONObject?): Boolean =
            method != "GET" && (path.contains("/reminders") || body?.has("remind_at") == true)
    }
}
