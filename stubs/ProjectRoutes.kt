// A stand-in for the TalveVia backend, which can't be had here: projects (statuses, columns,
// routing, brief, webhook), lead sources with their links and test lead, Google Sheets (the
// sheets are data held by the stand-in: tabs and rows) with preview, mapping and import, Meta
// pages and lead forms, and the Conversions API settings.
package com.talvevia.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDateTime
import java.time.ZoneOffset

/** The lead field a column header or form question most likely holds, or null. */
fun guess(header: String): String? = header.lowercase().let { h ->
    when {
        "mail" in h -> "email"
        listOf("phone", "mobile", "whatsapp", "contact").any { it in h } -> "phone"
        "name" in h -> "name"
        "city" in h || "location" in h -> "city"
        "source" in h || "campaign" in h -> "source"
        listOf("date", "time", "created").any { it in h } -> "created"
        else -> null
    }
}
private val RECOMMENDED = mapOf("contacted" to "Contact", "interested" to "QualifiedLead", "qualified" to "QualifiedLead",
    "site_visit" to "Schedule", "counselling" to "Schedule", "applied" to "SubmitApplication", "won" to "Purchase", "enrolled" to "Purchase")

// ---- Sheets: rows held by the stand-in ----
fun Db.sheetOr404(id: String) = sheet(id) ?: throw ApiErr(404, "sheet_not_found", "We couldn't open this sheet. Check the link and that it's shared.")
fun Db.tabRows(sheetId: String, tab: String?): List<JSONArray> {
    val t = sheetOr404(sheetId).getJSONArray("tabs").objs().firstOrNull { it.getString("name") == tab } ?: notFound("The tab \"$tab\"")
    return t.getJSONArray("rows").let { r -> (0 until r.length()).map { r.getJSONArray(it) } }
}
/** For tests: adds a row to a sheet's tab, as if someone filled the form. */
fun Db.appendRow(sheetId: String, tab: String, values: List<String>) = synchronized(this) {
    sheet(sheetId)!!.getJSONArray("tabs").objs().first { it.getString("name") == tab }.getJSONArray("rows").put(arr(values))
}
/** Imports a connection's rows not yet imported; returns (imported, limit reached). */
fun Db.importRows(c: JSONObject): Pair<Int, Boolean> {
    val rows = tabRows(c.getString("spreadsheet_id"), c.getString("tab")); val header = rows[0]
    val m = c.getJSONObject("mapping"); val p = projects[c.getInt("project_id")]!!
    var done = c.optInt("imported_rows", 0).coerceAtLeast(1); var n = 0; var limited = false
    while (done < rows.size) {
        if (leadRoom(c.getInt("ws_id")) <= 0) { limited = true; break }
        val r = rows[done++]
        fun cell(k: String) = m.i(k)?.let { r.optString(it).trim() }?.takeIf { it.isNotEmpty() }
        val f = obj("name" to cell("name"), "phone" to cell("phone")?.let(::cleanPhone), "email" to cell("email")?.takeIf { EMAIL.matches(it) },
            "city" to cell("city"), "source" to (cell("source") ?: "Google Sheets"), "from_sheet" to true, "conn_id" to c.id,
            "created_at" to cell("created")?.let { v -> runCatching { LocalDateTime.parse(v.replace(' ', 'T')).toEpochSecond(ZoneOffset.UTC) }.getOrNull() },
            "extra" to JSONObject().apply { m.optJSONArray("extra").ints().forEach { i -> r.optString(i).takeIf { it.isNotBlank() }?.let { put(header.optString(i), it) } } },
            "custom" to JSONObject().apply {
                m.optJSONObject("custom")?.let { cu -> cu.keyList().forEach { k -> r.optString(cu.getInt(k)).takeIf { it.isNotBlank() }?.let { put(k, it) } } }
            })
        if (f.has("name") || f.has("phone") || f.has("email")) { addLead(p, f, null); n++ }
    }
    c.put("imported_rows", done).put("last_synced_at", now()).set("last_error", if (limited) "Lead limit reached: upgrade to import the rest" else null)
    return n to limited
}
fun Db.syncSheets(ws: Int) = conns.values.filter { it.i("ws_id") == ws }.sumOf { importRows(it).first }
fun Call.syncSheets(ws: Int) = db.syncSheets(ws)

// ---- Meta: the pages, forms and form leads come from the seed's Meta account ----
fun Db.metaPages() = seed.getJSONObject("meta").getJSONArray("pages").objs()
fun Db.metaForm(formId: String) = metaPages().flatMap { it.getJSONArray("forms").objs() }.firstOrNull { it.getString("form_id") == formId }
fun Db.mformJson(b: JSONObject): JSONObject {
    val ls = leads.values.filter { it.i("mform_id") == b.id }
    return copy(b).set("imported", null).put("project_name", projects[b.getInt("project_id")]?.s("name"))
        .put("page_name", metaPages().firstOrNull { it.getString("page_id") == b.getString("page_id") }?.s("name"))
        .put("name", metaForm(b.getString("form_id"))?.optString("name") ?: b.getString("form_id")).put("lead_count", ls.size)
        .set("last_lead_at", ls.maxOfOrNull { it.getLong("created_at") })
}
/** Imports the form's leads not yet seen (only those of the last [days] days when given). */
fun Db.metaImport(b: JSONObject, days: Int?): Int {
    val f = metaForm(b.getString("form_id")) ?: return 0
    val qs = f.getJSONArray("questions").strs(); val rows = f.getJSONArray("leads"); val seen = b.getJSONArray("imported").ints().toMutableSet()
    val map = b.optJSONObject("mapping") ?: JSONObject(); var n = 0
    for (i in 0 until rows.length()) {
        if (i in seen) continue
        // Each seeded lead's time comes from a number of hours before the stub started, stored
        // after its answers. Leads fetched from Meta's Graph API carry their own created_time
        // instead.
        val r = rows.getJSONArray(i); val at = started - (r.getDouble(qs.size) * 3600).toLong()
        if (days != null && at < now() - days * 86400L) { seen += i; continue }
        if (leadRoom(b.getInt("ws_id")) <= 0) { b.put("last_error", "Lead limit reached: upgrade to get the rest"); break }
        val lead = obj("source" to "Facebook", "mform_id" to b.id, "created_at" to at, "extra" to JSONObject())
        qs.forEachIndexed { q, k ->
            val v = r.optString(q).trim()
            when (val t = map.s(k) ?: guess(k) ?: "extra") {
                "name", "email", "city" -> lead.put(t, v); "phone" -> lead.set("phone", cleanPhone(v)); else -> lead.getJSONObject("extra").put(k, v)
            }
        }
        addLead(projects[b.getInt("project_id")]!!, lead, null); seen += i; n++; b.remove("last_error")
    }
    b.put("imported", arr(seen.sorted()))
    return n
}
fun Call.metaImport(b: JSONObject, days: Int?) = db.metaImport(b, days)

fun Router.projectRoutes() {
    fun Call.projName() = body.s("name")?.trim()?.takeIf { it.length in 1..60 } ?: bad("Give the project a name (at most 60 characters)")
    fun Call.manage() = need(rank >= 3, "Only the owner or an admin can change this")
    get("/api/projects") { obj("projects" to arr(db.projectsOf(wsId).filter { projectOk(it.id) }.map(db::projectJson))) }
    get("/api/projects/#") { obj("project" to db.projectJson(project())) }
    post("/api/projects") {
        manage()
        val p = db.add("projects", obj("ws_id" to wsId, "name" to projName(), "color" to (body.s("color") ?: "blue"),
            "description" to (body.s("description")?.trim() ?: ""), "industry" to (body.s("industry") ?: ws.optString("industry"))))
        db.initProject(p); obj("project" to db.projectJson(p))
    }
    patch("/api/projects/#") {
        manage(); val p = project()
        if (body.has("name")) p.put("name", projName())
        body.s("color")?.let { p.put("color", it) }
        if (body.has("description")) p.put("description", body.s("description")?.trim() ?: "")
        body.optJSONObject("brief")?.let { b ->
            val out = JSONObject(); listOf("brief", "price_range", "location", "map_url", "brochure_url", "offer").forEach { out.put(it, b.s(it)?.trim() ?: "") }
            if (out.getString("brief").length > 1500) bad("About the project: at most 1500 characters")
            listOf("map_url", "brochure_url").forEach { if (out.getString(it).let { v -> v.isNotEmpty() && !v.startsWith("https://") }) bad("Links should start with https://") }
            p.put("brief", out)
        }
        obj("project" to db.projectJson(p))
    }
    delete("/api/projects/#") {
        manage(); val p = project()
        db.leads.values.filter { it.i("project_id") == p.id }.map { it.id }.forEach(db::deleteLead)
        listOf(db.conns, db.sources, db.mforms).forEach { t -> t.values.removeIf { it.i("project_id") == p.id } }
        db.projects.remove(p.id); obj("ok" to true)
    }
    put("/api/projects/#/statuses") {
        manage(); val p = project(); val old = db.statuses(p).associateBy { it.getString("key") }; val keys = mutableSetOf<String>()
        val out = body.getJSONArray("statuses").objs().map { s ->
            val lbl = s.s("label")?.trim()?.take(40) ?: bad("Every status needs a name")
            val base = s.s("key")?.takeIf { it !in keys } ?: lbl.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_').ifEmpty { "status" }
            val key = generateSequence(1) { it + 1 }.map { if (it == 1) base else "${base}_$it" }.first { it !in keys }.also { keys += it }
            obj("key" to key, "label" to lbl, "color" to (s.s("color") ?: "grey"), "enabled" to s.optBoolean("enabled", true), "custom" to (old[key]?.optBoolean("custom") ?: true))
        }
        if (out.none { it.getBoolean("enabled") }) bad("Keep at least one status on", "no_status")
        db.leads.values.firstOrNull { it.i("project_id") == p.id && it.getString("status") !in keys }?.let {
            throw ApiErr(409, "status_in_use", "Move the leads out of \"${old[it.getString("status")]?.optString("label")}\" before removing it")
        }
        p.put("statuses", arr(out)); obj("statuses" to arr(out))
    }
    put("/api/projects/#/columns") {
        manage(); val p = project(); val old = p.getJSONArray("columns").objs().associateBy { it.id }
        val out = body.getJSONArray("columns").objs().map { c ->
            val lbl = c.s("label")?.trim()?.take(40) ?: bad("Every column needs a name")
            (c.i("id")?.let { old[it] }?.let(::copy) ?: obj("id" to db.nextId(), "type" to "text")).put("label", lbl)
        }
        val gone = old.keys - out.map { it.id }.toSet()
        db.leads.values.filter { it.i("project_id") == p.id }.forEach { l -> gone.forEach { l.optJSONObject("custom")?.remove(it.toString()) } }
        p.put("columns", arr(out)); obj("columns" to arr(out))
    }
    put("/api/projects/#/routing") {
        manage(); val p = project(); val mode = body.optString("mode", "off")
        if (mode !in setOf("off", "round_robin", "least_busy")) bad("Unknown routing mode", "bad_mode")
        val ids = body.optJSONArray("user_ids").ints().onEach { if (db.member(wsId, it) == null) bad("Only team members can get leads") }
        val sla = body.i("sla_minutes")?.also { if (it !in 1..10080) bad("The call-within time must be 1 minute to 7 days") }
        p.put("routing", obj("mode" to mode, "user_ids" to arr(ids), "sla_minutes" to sla)); obj("project" to db.projectJson(p))
    }
    fun Call.webhook(p: JSONObject): JSONObject {
        val url = "${db.base}/hook/${p.getString("hook")}"
        return obj("webhook" to obj("url" to url, "last_signal_at" to p.l("last_signal_at"), "drive_push" to p.optBoolean("drive_push"),
            "script" to "function onFormSubmit(e) {\n  UrlFetchApp.fetch(\"$url\", {method: \"post\", contentType: \"application/json\",\n" +
                "    payload: JSON.stringify(e.namedValues)});\n}\n" +
                "function setup() {\n  ScriptApp.newTrigger('onFormSubmit').forSpreadsheet(SpreadsheetApp.getActive()).onFormSubmit().create();\n}\n"))
    }
    get("/api/projects/#/webhook") { manage(); webhook(project()) }
    post("/api/projects/#/webhook/rotate") { manage(); val p = project(); p.put("hook", db.token(8)); webhook(p) }

    // Incoming leads: a project's webhook or a source's link. JSON or a form post; values may be [..].
    post("/hook/*", open = true) {
        val src = db.sources.values.firstOrNull { it.s("key") == p[0] }
        val proj = src?.let { db.projects[it.getInt("project_id")] } ?: db.projects.values.firstOrNull { it.s("hook") == p[0] } ?: notFound("This link")
        if (src?.optBoolean("active", true) == false) throw ApiErr(403, "source_paused", "This source is paused")
        val f = JSONObject(); val extra = JSONObject()
        for (k in body.keyList()) {
            val v = body.get(k).let { if (it is JSONArray) it.optString(0) else it.toString() }.trim(); if (v.isEmpty()) continue
            when (val t = guess(k)) { "name", "email", "city" -> f.put(t, v); "phone" -> f.set("phone", cleanPhone(v)); else -> extra.put(k, v) }
        }
        if (!f.has("name") && !f.has("phone") && !f.has("email")) bad("Send at least a name, phone or email", "missing_contact")
        f.put("extra", extra).put("source", src?.let { SOURCE_NAMES[it.getString("kind")] } ?: "Webhook").set("source_id", src?.id)
        val l = try { db.addLead(proj, f, null) } catch (e: ApiErr) { src?.put("last_error", e.message); throw e }
        if (src != null) src.put("last_lead_at", db.now()).remove("last_error")
        else proj.put("last_signal_at", db.now()).put("drive_push", ex.requestHeaders.getFirst("User-Agent")?.contains("Google-Apps-Script") == true)
        obj("ok" to true, "lead_id" to l.id)
    }
    get("/form/*", open = true) {
        val s = db.sources.values.firstOrNull { it.s("key") == p[0] } ?: notFound("This form")
        Html("<!doctype html><title>${s.getString("name")}</title><h1>${s.getString("name")}</h1><form method=post action=\"/hook/${p[0]}\">" +
            listOf("name", "phone", "email", "city").joinToString("") { "<p><label>$it <input name=$it></label>" } + "<p><button>Send</button></form>")
    }

    // ---- Lead sources ----
    fun Db.sourceJson(s: JSONObject) = copy(s).put("project_name", projects[s.getInt("project_id")]?.s("name"))
        .put("lead_count", leads.values.count { it.i("source_id") == s.id }).put("url", "$base/hook/${s.getString("key")}")
        .set("form_url", if (s.getString("kind") == "website") "$base/form/${s.getString("key")}" else null)
    fun Call.source() = db.sources[id()]?.takeIf { it.i("ws_id") == wsId } ?: notFound("This source")
    get("/api/sources") { obj("sources" to arr(db.sources.values.filter { it.i("ws_id") == wsId && projectOk(it.i("project_id")) }.map { db.sourceJson(it) })) }
    post("/api/sources") {
        manage(); val kind = body.optString("kind")
        if (kind !in SOURCE_NAMES || kind == "facebook" || kind == "sheets") bad("Unknown source kind", "bad_kind")
        val p = project(body.getInt("project_id"))
        obj("source" to db.sourceJson(db.add("sources", obj("ws_id" to wsId, "project_id" to p.id, "kind" to kind, "key" to db.token(8),
            "name" to (body.s("name")?.trim() ?: "${SOURCE_NAMES[kind]} · ${p.getString("name")}"), "active" to true, "notify" to true, "created_at" to db.now()))))
    }
    patch("/api/sources/#") {
        manage(); val s = source()
        listOf("active", "notify").forEach { if (body.has(it)) s.put(it, body.getBoolean(it)) }
        obj("source" to db.sourceJson(s))
    }
    delete("/api/sources/#") { manage(); db.sources.remove(source().id); obj("ok" to true) }
    post("/api/sources/#/test") {
        manage(); val s = source(); val name = SOURCE_NAMES[s.getString("kind")]
        try {
            db.addLead(db.projects[s.getInt("project_id")]!!, obj("name" to "Test lead ($name)", "phone" to "+9190000%05d".format(s.id % 100000),
                "email" to "test.lead@example.com", "source" to name, "source_id" to s.id, "extra" to obj("test" to "yes")), uid)
            s.put("last_lead_at", db.now()).remove("last_error")
        } catch (e: ApiErr) { s.put("last_error", e.message) }
        obj("source" to db.sourceJson(s))
    }

    // ---- Sheets and connections ----
    get("/api/sheets/*/tabs") {
        manage(); val sh = db.sheetOr404(p[0])
        obj("name" to sh.getString("name"), "tabs" to arr(sh.getJSONArray("tabs").objs().map { it.getString("name") }))
    }
    get("/api/sheets/*/preview") {
        manage(); val rows = db.tabRows(p[0], q["tab"]); val header = rows[0]; val data = rows.drop(1)
        val cols = q["project"]?.toIntOrNull()?.let { project(it).getJSONArray("columns").objs() } ?: emptyList()
        val sug = JSONObject(); val custom = JSONObject(); val extra = mutableListOf<Int>()
        for (i in 0 until header.length()) {
            val h = header.optString(i)
            val t = guess(h)
            when {
                t != null && !sug.has(t) -> sug.put(t, i)
                else -> cols.firstOrNull { it.getString("label").equals(h.trim(), true) }?.let { custom.put(it.id.toString(), i) } ?: extra.add(i)
            }
        }
        obj("columns" to arr((0 until header.length()).map { i ->
            obj("index" to i, "header" to header.optString(i), "samples" to arr(data.map { it.optString(i) }.filter { it.isNotBlank() }.take(3)))
        }), "row_count" to data.size, "suggested" to sug.put("extra", arr(extra)).put("custom", custom))
    }
    get("/api/connections") { obj("connections" to arr(db.conns.values.filter { it.i("ws_id") == wsId && projectOk(it.i("project_id")) }.map(db::connJson))) }
    post("/api/connections") {
        manage(); val p = project(body.getInt("project_id")); val sid = body.getString("spreadsheet_id")
        val srcs = body.getJSONArray("sources").objs(); if (srcs.isEmpty()) bad("Pick at least one tab")
        val inUse = db.conns.values.filter { it.i("ws_id") == wsId }.map { it.getString("spreadsheet_id") }.toSet()
        db.plan(wsId).i("max_sheets")?.let { if (sid !in inUse && inUse.size >= it) db.limit("sheet") }
        srcs.forEach { s ->
            db.tabRows(sid, s.getString("tab"))
            s.getJSONObject("mapping").let { m -> if (listOf("name", "phone", "email").all { m.i(it) == null }) bad("Map a name, phone or email column", "bad_mapping") }
        }
        var imported = 0; var limited = false
        val made = srcs.map { s ->
            val c = db.add("conns", obj("ws_id" to wsId, "project_id" to p.id, "spreadsheet_id" to sid, "tab" to s.getString("tab"),
                "mapping" to s.getJSONObject("mapping"), "notify" to body.optBoolean("notify"), "imported_rows" to 1, "instant" to false))
            db.importRows(c).let { (n, lim) -> imported += n; limited = limited || lim }; c
        }
        obj("imported" to imported, "limit_reached" to limited, "connections" to arr(made.map(db::connJson)))
    }
    fun Call.conn() = db.conns[id()]?.takeIf { it.i("ws_id") == wsId } ?: notFound("This connection")
    patch("/api/connections/#") {
        manage(); val c = conn()
        body.optJSONObject("mapping")?.let { c.put("mapping", it) }; if (body.has("notify")) c.put("notify", body.getBoolean("notify"))
        obj("connection" to db.connJson(c))
    }
    delete("/api/connections/#") { manage(); db.conns.remove(conn().id); obj("ok" to true) }

    // ---- Meta ----
    val meta = db.seed.getJSONObject("meta")
    fun Call.metaOn() { if (wsId !in db.metaConnected) throw ApiErr(409, "meta_not_connected", "Connect your Facebook account first") }
    get("/api/meta") {
        val on = wsId in db.metaConnected
        obj("configured" to true,
            "accounts" to arr(if (!on) emptyList() else
                listOf(obj("id" to 1, "name" to meta.getString("account"), "connected_by" to db.userName(ws.i("meta_by")), "connected" to true))),
            "pages" to arr(if (!on) emptyList() else db.metaPages().map { pg ->
                obj("page_id" to pg.getString("page_id"), "name" to pg.getString("name"), "connected" to true, "forms" to pg.getJSONArray("forms").length()) }),
            "forms" to arr(db.mforms.values.filter { it.i("ws_id") == wsId && projectOk(it.i("project_id")) }.map(db::mformJson)))
    }
    post("/api/meta/connect") {
        manage(); project(body.getInt("project_id"))
        val s = db.token(8); db.states[s] = obj("ws_id" to wsId, "user_id" to uid)
        obj("url" to "${db.base}/auth/meta/start?state=$s")
    }
    get("/auth/meta/start", open = true) {
        // The stub marks the workspace as connected as soon as the state is redeemed, and answers
        // with JSON. A real Facebook Login flow first sends the user to Facebook's consent dialog,
        // and learns of the account only from the code Facebook sends back.
        val st = db.states.remove(q["state"].orEmpty())?.takeIf { it.has("ws_id") } ?: notFound("This link")
        db.metaConnected += st.getInt("ws_id"); db.workspaces[st.getInt("ws_id")]?.put("meta_by", st.getInt("user_id"))
        obj("connected" to true)
    }
    get("/api/meta/pages/*/forms") {
        metaOn(); val pg = db.metaPages().firstOrNull { it.getString("page_id") == p[0] } ?: notFound("This page")
        obj("forms" to arr(pg.getJSONArray("forms").objs().map { f ->
            val b = db.mforms.values.firstOrNull { it.i("ws_id") == wsId && it.getString("form_id") == f.getString("form_id") }
            obj("form_id" to f.getString("form_id"), "name" to f.getString("name"), "status" to f.optString("status", "ACTIVE"), "leads_count" to f.getJSONArray("leads").length(),
                "connected" to b?.let { obj("id" to it.id, "project_id" to it.getInt("project_id"), "project_name" to db.projects[it.getInt("project_id")]?.s("name")) })
        }))
    }
    // Meta's string form id here; the internal int id on the routes below (API.md §0).
    get("/api/meta/forms/*/questions") {
        metaOn(); val f = db.metaForm(p[0]) ?: notFound("This form")
        obj("suggested" to JSONObject().apply { f.getJSONArray("questions").strs().forEach { put(it, guess(it) ?: "extra") } })
    }
    post("/api/meta/forms") {
        manage(); metaOn(); val proj = project(body.getInt("project_id")); val fid = body.getString("form_id")
        db.metaForm(fid) ?: notFound("This form")
        if (db.mforms.values.any { it.i("ws_id") == wsId && it.getString("form_id") == fid }) throw ApiErr(409, "already_connected", "This form is already connected")
        val b = db.add("mforms", obj("ws_id" to wsId, "project_id" to proj.id, "page_id" to body.getString("page_id"), "form_id" to fid,
            "mapping" to body.optJSONObject("mapping"), "notify" to body.optBoolean("notify", true), "active" to true, "imported" to JSONArray(), "created_at" to db.now()))
        val n = db.metaImport(b, body.optInt("import_days", 0))
        obj("form" to db.mformJson(b), "imported" to n)
    }
    fun Call.mform() = db.mforms[id()]?.takeIf { it.i("ws_id") == wsId } ?: notFound("This form")
    patch("/api/meta/forms/#") {
        manage(); val b = mform()
        listOf("active", "notify").forEach { if (body.has(it)) b.put(it, body.getBoolean(it)) }
        obj("form" to db.mformJson(b))
    }
    post("/api/meta/forms/#/sync") { metaOn(); val b = mform(); val n = db.metaImport(b, null); obj("new_leads" to n, "form" to db.mformJson(b)) }
    delete("/api/meta/forms/#") { manage(); db.mforms.remove(mform().id); obj("ok" to true) }

    // ---- Conversions API ----
    fun Call.othersOff(p: JSONObject) = db.projectsOf(wsId).filter { it.id != p.id && it.optJSONObject("capi")?.optBoolean("enabled") != true }
    fun recommended(p: JSONObject) = JSONObject().apply { db.statuses(p).forEach { s -> RECOMMENDED[s.getString("key")]?.let { put(s.getString("key"), it) } } }
    fun Call.capi(p: JSONObject): JSONObject {
        val c = p.optJSONObject("capi") ?: JSONObject(); val steps = c.optJSONObject("steps") ?: JSONObject()
        val since = c.optLong("enabled_at", Long.MAX_VALUE); val ls = db.leads.values.filter { it.i("project_id") == p.id }
        val sent = if (!c.optBoolean("enabled")) 0 else (if (c.optBoolean("send_new", true)) ls.count { it.getLong("created_at") >= since } else 0) +
            db.notes.values.count { n -> n.s("to")?.let { steps.has(it) } == true && n.getLong("created_at") >= since && ls.any { it.id == n.i("lead_id") } }
        return obj("enabled" to c.optBoolean("enabled"), "source" to c.optString("source", "token"), "dataset_id" to c.optString("dataset_id"),
            "dataset_name" to c.s("dataset_name"), "facebook" to if (wsId in db.metaConnected) obj("name" to meta.getString("account")) else null,
            "steps" to steps, "send_new" to c.optBoolean("send_new", true), "new_event" to c.optString("new_event", "Lead"), "test_code" to c.optString("test_code"),
            "share_email" to c.optBoolean("share_email", true), "share_phone" to c.optBoolean("share_phone", true),
            "others_unset" to othersOff(p).size,
            "last_ok_at" to c.l("last_ok_at"), "last_error" to c.s("last_error"), "counts" to obj("sent" to sent, "pending" to 0), "recommended" to recommended(p))
    }
    get("/api/projects/#/capi") { manage(); capi(project()) }
    put("/api/projects/#/capi") {
        manage(); val p = project(); val c = p.optJSONObject("capi") ?: JSONObject()
        val on = body.optBoolean("enabled")
        if (on && (body.s("dataset_id") ?: c.s("dataset_id")) == null) bad("Pick a dataset first", "dataset_required")
        listOf("source", "dataset_id", "dataset_name", "new_event", "test_code").forEach { if (body.has(it)) c.put(it, body.s(it) ?: "") }
        listOf("send_new", "share_email", "share_phone").forEach { if (body.has(it)) c.put(it, body.getBoolean(it)) }
        body.optJSONObject("steps")?.let { s -> c.put("steps", JSONObject().apply { s.keyList().filter { db.status(p, it) != null }.forEach { put(it, s.getString(it)) } }) }
        if (on && !c.optBoolean("enabled")) c.put("enabled_at", db.now())
        p.put("capi", c.put("enabled", on)); capi(p)
    }
    post("/api/projects/#/capi/quick") {
        manage(); val p = project(); val datasets = meta.getJSONArray("datasets"); val accounts = meta.getJSONArray("ad_accounts")
        fun reply(r: JSONObject, on: Int, needs: String?) = r.put("turned_on", on).set("needs", needs).put("datasets", datasets).put("ad_accounts", accounts)
        if (wsId !in db.metaConnected) return@post reply(capi(p), 0, "facebook")
        var ds = body.s("dataset_id")?.let { id -> datasets.objs().firstOrNull { it.getString("id") == id } ?: bad("Unknown dataset") }
        if (body.optBoolean("create")) ds = obj("id" to "ds${db.nextId()}", "name" to (body.s("dataset_name") ?: "${p.getString("name")} leads"),
            "ad_account" to (body.s("ad_account") ?: accounts.objs().firstOrNull()?.getString("id") ?: "")).also { datasets.put(it) }
        ds = ds ?: datasets.objs().singleOrNull() ?: return@post reply(capi(p), 0, "dataset")
        var on = 0
        for (t in if (body.optBoolean("all")) listOf(p) + othersOff(p) else listOf(p)) {
            val c = t.optJSONObject("capi") ?: JSONObject()
            if (!c.optBoolean("enabled")) { on++; c.put("enabled_at", db.now()) }
            t.put("capi", c.put("enabled", true).put("dataset_id", ds.getString("id")).put("dataset_name", ds.getString("name"))
                .put("steps", c.optJSONObject("steps") ?: recommended(t)))
        }
        reply(capi(p), on, null)
    }
    post("/api/projects/#/capi/check") {
        manage(); val p = project(); val c = p.optJSONObject("capi") ?: JSONObject()
        val problem = when { c.s("dataset_id") == null -> "No dataset chosen"; wsId !in db.metaConnected -> "Facebook isn't connected"; else -> null }
        // The check passes whenever a dataset is picked and Facebook is connected, without sending
        // anything to Meta's Conversions API. A wrong dataset or token therefore cannot make it
        // fail here, as it would with a real request to Meta.
        if (problem == null) c.put("last_ok_at", db.now())
        p.put("capi", c.set("last_error", problem)); capi(p)
    }
}
