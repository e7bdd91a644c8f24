// A stand-in for the TalveVia backend, which can't be had here: leads (list filters, search,
// paging, bulk, lookup by phone), notes, reminders, calls, visits, the calendar, and the stats,
// today's plan and member reports, all computed from the in-memory data.
package com.talvevia.stub

import org.json.JSONObject
import java.time.LocalDate

val OUTCOMES = setOf("connected", "no_answer", "busy", "wrong_number", "not_interested", "missed", "whatsapp")
val CLOSED = setOf("won", "lost", "enrolled", "booked", "closed", "not_interested")
fun ago(sec: Long) = when { sec < 3600 -> "${sec / 60} min"; sec < 86400 -> "${sec / 3600}h"; sec < 172800 -> "1 day"; else -> "${sec / 86400} days" }

// ---- Access: what the caller's seat may see and do ----
fun Call.projectOk(pid: Int?) = rank >= 3 || member.optBoolean("all_projects", true) || pid in member.optJSONArray("project_ids").ints()
fun Call.canSee(l: JSONObject) = l.i("ws_id") == wsId && projectOk(l.i("project_id")) && (rank != 1 || l.i("assigned_to") == uid)
fun Call.visibleLeads() = db.leadsOf(wsId).filter(::canSee)
fun Call.lead(id: Int = id()) = db.leads[id]?.takeIf(::canSee) ?: notFound("This lead")
fun Call.project(id: Int = id()) = db.projects[id]?.takeIf { it.i("ws_id") == wsId && projectOk(it.id) } ?: notFound("This project")
fun Call.edit() = need(rank >= 1, "Viewers can't change leads")
fun Call.leadIn(r: JSONObject) = db.leads[r.getInt("lead_id")]?.let(::canSee) == true

/** Name, phone, email, city and custom values from the body onto [l], checked. */
private fun Call.applyFields(l: JSONObject, p: JSONObject) {
    for (k in listOf("name", "phone", "email", "city")) if (body.has(k)) {
        val v = body.s(k).orEmpty().trim()
        if (k == "phone" && v.isNotEmpty() && cleanPhone(v) == null) bad("Enter a valid phone number", "invalid_phone")
        if (k == "email" && v.isNotEmpty() && !EMAIL.matches(v)) bad("Enter a valid email address", "invalid_email")
        l.set(k, if (k == "phone") cleanPhone(v) else v.ifEmpty { null })
    }
    body.optJSONObject("custom")?.let { c ->
        val cols = p.getJSONArray("columns").objs().map { it.id.toString() }.toSet()
        val cur = l.optJSONObject("custom") ?: JSONObject()
        for (k in c.keyList()) if (k in cols) cur.set(k, c.s(k))
        l.put("custom", cur)
    }
    if (l.s("name") == null) l.set("name", l.s("phone") ?: l.s("email") ?: bad("Add a name, phone number or email", "missing_contact"))
}
private fun Call.addReminder(l: JSONObject, at: Long, text: String) =
    db.add("reminders", obj("lead_id" to l.id, "user_id" to uid, "remind_at" to at, "text" to text, "done" to false, "created_at" to db.now()))
private fun Call.afterCall(l: JSONObject) {
    body.s("status")?.let { db.setStatus(l, it, uid) }
    body.l("remind_at")?.let { addReminder(l, it, body.s("note")?.trim()?.take(200) ?: "Call back") }
}
private val VISIT_KINDS = setOf("site_visit", "meeting", "demo", "appointment", "test_drive", "other")
private fun Call.visitFields(v: JSONObject) {
    body.s("kind")?.let { if (it !in VISIT_KINDS) bad("Unknown visit kind"); v.put("kind", it) }
    body.l("starts_at")?.let { v.put("starts_at", it) }
    body.i("duration_min")?.let { v.put("duration_min", it.coerceIn(5, 1440)) }
    for (k in listOf("location", "map_url", "note", "outcome_note")) if (body.has(k)) v.set(k, body.s(k)?.trim())
    if (body.has("people")) v.set("people", body.i("people"))
    body.i("user_id")?.let { if (db.member(wsId, it) == null) bad("The host must be in the team"); v.put("user_id", it) }
    body.s("status")?.let {
        if (it !in setOf("scheduled", "arrived", "done", "cancelled", "no_show")) bad("Unknown visit status")
        v.put("status", it); if (it == "arrived") v.put("arrived_at", db.now())
    }
    body.s("outcome")?.let { if (it !in setOf("liked", "thinking", "not_interested", "booked")) bad("Unknown visit outcome"); v.put("outcome", it) }
}
private fun Call.visitSaved(v: JSONObject, l: JSONObject): JSONObject {
    fun end(x: JSONObject) = x.getLong("starts_at") + x.optInt("duration_min", 60) * 60
    val clash = db.visits.values.firstOrNull { o ->
        o.id != v.id && o.i("user_id") == v.i("user_id") && o.optString("status") == "scheduled" &&
            o.getLong("starts_at") < end(v) && v.getLong("starts_at") < end(o)
    }
    return obj("visit" to db.visitJson(v), "lead" to db.leadJson(l), "clash" to clash?.let { obj("lead_name" to db.leads[it.getInt("lead_id")]?.s("name")) })
}

fun Router.leadRoutes() {
    // lookup and bulk come before /api/leads/# (API.md §0).
    get("/api/leads/lookup") {
        val key = phoneKey(q["phone"]); if (key.length < 6) bad("Enter a valid phone number", "invalid_phone")
        val all = db.leadsOf(wsId).filter { phoneKey(it.s("phone")) == key }.sortedBy { it.getLong("created_at") }
        val mine = all.firstOrNull(::canSee)
        obj("lead" to mine?.let(db::leadJson), "taken" to (mine == null && all.isNotEmpty()),
            "detail" to if (q["detail"] == "1") mine?.let(db::detailJson) else null)
    }
    post("/api/leads/bulk") {
        edit()
        val action = body.getString("action")
        if (action !in setOf("assign", "status", "delete")) bad("Unknown bulk action", "bad_action")
        if (action != "status") need(rank >= 2)
        val to = if (action == "assign") body.i("assigned_to")?.also { if (db.member(wsId, it) == null) bad("Not a team member") } else null
        var updated = 0; var skipped = 0
        for (id in body.getJSONArray("ids").ints()) {
            val l = db.leads[id]?.takeIf(::canSee)
            val ok = when {
                l == null -> false
                action == "assign" -> (l.i("assigned_to") != to).also { if (it) { l.set("assigned_to", to); db.activity(l, uid, "Assigned to ${db.userName(to) ?: "nobody"}") } }
                action == "status" -> body.getString("status").let { s ->
                    (l.optString("status") != s && db.status(db.projects[l.getInt("project_id")], s) != null).also { if (it) db.setStatus(l, s, uid) } }
                else -> true.also { db.deleteLead(id) }
            }
            if (ok) updated++ else skipped++
        }
        obj("updated" to updated, "skipped" to skipped)
    }
    get("/api/leads") {
        var ls = visibleLeads()
        q["project"]?.toIntOrNull()?.let { p -> ls = ls.filter { it.i("project_id") == p } }
        q["status"]?.split(',')?.toSet()?.let { s -> ls = ls.filter { it.optString("status") in s } }
        q["source"]?.split(',')?.toSet()?.let { s -> ls = ls.filter { (it.s("source") ?: "-") in s } }
        when (val a = q["assigned"]) {
            null -> {}
            "me" -> ls = ls.filter { it.i("assigned_to") == uid }
            "none" -> ls = ls.filter { !it.has("assigned_to") }
            else -> ls = ls.filter { it.i("assigned_to") == a.toIntOrNull() }
        }
        q["from"]?.toLongOrNull()?.let { f -> ls = ls.filter { it.getLong("created_at") >= f } }
        q["to"]?.toLongOrNull()?.let { t -> ls = ls.filter { it.getLong("created_at") <= t } }
        q["q"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let { s ->
            val d = digits(s)
            ls = ls.filter { l -> listOf("name", "email", "city").any { l.optString(it).lowercase().contains(s) } || d.length >= 3 && digits(l.s("phone")).contains(d) }
        }
        val off = (q["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0); val lim = (q["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
        val sorted = ls.sortedWith(compareByDescending<JSONObject> { it.getLong("created_at") }.thenByDescending { it.id })
        obj("leads" to arr(sorted.drop(off).take(lim).map(db::leadJson)), "total" to sorted.size)
    }
    post("/api/leads") {
        edit()
        val p = project(body.i("project_id") ?: db.projectsOf(wsId).firstOrNull { projectOk(it.id) }?.id ?: bad("Create a project first", "no_project"))
        val f = JSONObject(); applyFields(f, p)
        body.s("status")?.let { f.put("status", it) }; body.s("source")?.let { f.put("source", it) }
        if (body.optBoolean("assign_to_me") || rank == 1) f.put("assigned_to", uid)
        obj("lead" to db.leadJson(db.addLead(p, f, uid)))
    }
    get("/api/leads/#") { db.detailJson(lead()) }
    patch("/api/leads/#") {
        edit()
        val l = copy(lead()); var p = db.projects[l.getInt("project_id")]!!
        body.i("project_id")?.takeIf { it != p.id }?.let {
            need(rank >= 2); p = project(it); l.put("project_id", p.id)
            if (db.status(p, l.optString("status")) == null) l.put("status", db.statuses(p).first().getString("key"))
        }
        applyFields(l, p)
        body.s("source")?.let { l.put("source", it) }
        body.s("status")?.let { db.setStatus(l, it, uid) }
        if (body.has("assigned_to") && body.i("assigned_to") != l.i("assigned_to")) {
            need(rank >= 2); val a = body.i("assigned_to")
            if (a != null && db.member(wsId, a) == null) bad("Not a team member")
            l.set("assigned_to", a); db.activity(l, uid, "Assigned to ${db.userName(a) ?: "nobody"}")
        }
        db.leads[l.id] = l
        obj("lead" to db.leadJson(l))
    }
    delete("/api/leads/#") { need(rank >= 2); db.deleteLead(lead().id); obj("ok" to true) }

    // ---- Notes ----
    post("/api/leads/#/notes") {
        edit(); val l = lead()
        val text = body.s("body")?.trim() ?: bad("Write something first")
        obj("note" to db.noteJson(db.add("notes", obj("lead_id" to l.id, "kind" to "note", "body" to text.take(5000),
            "important" to body.optBoolean("important"), "user_id" to uid, "created_at" to db.now()))))
    }
    fun Call.note() = db.notes[id()]?.takeIf(::leadIn) ?: notFound("This note")
    patch("/api/notes/#") {
        edit(); val n = note()
        if (body.has("important")) n.put("important", body.getBoolean("important"))
        body.s("body")?.let { n.put("body", it.trim()) }
        obj("note" to db.noteJson(n))
    }

    // ---- Reminders ----
    post("/api/leads/#/reminders") {
        edit(); val l = lead()
        obj("reminder" to db.reminderJson(addReminder(l, body.l("remind_at") ?: bad("Pick a time"), body.s("text")?.trim()?.take(200) ?: "")))
    }
    get("/api/reminders") {
        val done = q["done"] == "1"
        val rs = db.reminders.values.filter { it.i("user_id") == uid && it.optBoolean("done") == done && db.leads[it.getInt("lead_id")]?.i("ws_id") == wsId }
        obj("reminders" to arr((if (done) rs.sortedByDescending { it.getLong("remind_at") }.take(100) else rs.sortedBy { it.getLong("remind_at") }).map(db::reminderJson)))
    }
    fun Call.reminder() = db.reminders[id()]?.takeIf { it.i("user_id") == uid || rank >= 2 && leadIn(it) } ?: notFound("This reminder")
    patch("/api/reminders/#") {
        val r = reminder()
        if (body.has("done")) r.put("done", body.getBoolean("done"))
        body.l("remind_at")?.let { r.put("remind_at", it).put("done", false) }
        body.s("text")?.let { r.put("text", it.take(200)) }
        obj("reminder" to db.reminderJson(r))
    }
    delete("/api/reminders/#") { db.reminders.remove(reminder().id); obj("ok" to true) }

    // ---- Calls ----
    post("/api/leads/#/calls") {
        edit(); val l = lead()
        val outcome = body.optString("outcome"); if (outcome !in OUTCOMES) bad("Unknown call outcome", "bad_outcome")
        val key = body.s("call_key")
        val c = key?.let { k -> db.calls.values.firstOrNull { it.i("lead_id") == l.id && it.s("call_key") == k } }
            ?: db.add("calls", obj("lead_id" to l.id, "user_id" to uid, "outcome" to outcome, "direction" to (body.s("direction") ?: "out"),
                "duration" to body.i("duration"), "auto" to body.optBoolean("auto"), "call_key" to key, "note" to (body.s("note")?.trim() ?: ""),
                "created_at" to db.now())).also { if (outcome != "missed") db.contacted(l); afterCall(l) }
        db.detailJson(l).put("call_id", c.id)
    }
    patch("/api/calls/#") {
        edit(); val c = db.calls[id()] ?: notFound("This call"); val l = lead(c.getInt("lead_id"))
        c.put("note", body.s("note")?.trim() ?: ""); afterCall(l)
        db.detailJson(l)
    }

    // ---- Visits and calendar ----
    post("/api/leads/#/visits") {
        edit(); val l = lead()
        val v = obj("lead_id" to l.id, "user_id" to uid, "kind" to "site_visit", "duration_min" to 60, "status" to "scheduled", "created_at" to db.now())
        visitFields(v); if (!v.has("starts_at")) bad("Pick a time")
        db.add("visits", v)
        if (body.optBoolean("move_status", true))
            db.statuses(db.projects[l.getInt("project_id")]!!).firstOrNull { "visit" in it.getString("key") }?.let { db.setStatus(l, it.getString("key"), uid) }
        visitSaved(v, l)
    }
    patch("/api/visits/#") {
        edit(); val v = db.visits[id()]?.takeIf(::leadIn) ?: notFound("This visit"); val l = lead(v.getInt("lead_id"))
        visitFields(v)
        if (v.optString("status") in setOf("arrived", "done")) db.contacted(l)
        visitSaved(v, l)
    }
    get("/api/calendar") {
        val from = q["from"]?.toLongOrNull() ?: bad("from and to are needed"); val to = q["to"]?.toLongOrNull() ?: bad("from and to are needed")
        val who = q["user"]?.let { if (it == "me") uid else it.toIntOrNull() }
        val types = q["types"]?.split(',')?.map { it.trim().removeSuffix("s") }?.toSet()
        val vs = if (types != null && "visit" !in types) emptyList() else
            db.visits.values.filter { leadIn(it) && it.getLong("starts_at") in from..to && (who == null || it.i("user_id") == who) }
        val rs = if (types != null && types.none { it == "reminder" || it == "follow_up" }) emptyList() else
            db.reminders.values.filter { leadIn(it) && it.getLong("remind_at") in from..to && it.i("user_id") == (who ?: uid) }
        val events = vs.map { db.visitJson(it).put("type", "visit") } + rs.map {
            db.reminderJson(it).put("type", "reminder").put("starts_at", it.getLong("remind_at"))
        }
        fun n(s: String) = vs.count { it.optString("status") == s }
        obj("events" to arr(events.sortedBy { it.getLong("starts_at") }),
            "counts" to obj("scheduled" to n("scheduled"), "done" to n("done"), "no_show" to n("no_show"), "follow_ups" to rs.size))
    }

    // ---- Dashboard ----
    get("/api/stats") {
        val pid = q["project"]?.toIntOrNull()
        val ls = visibleLeads().filter { pid == null || it.i("project_id") == pid }
        val ps = if (pid != null) listOf(project(pid)) else db.projectsOf(wsId).filter { projectOk(it.id) }
        val byStatus = JSONObject()
        ps.flatMap { db.statuses(it).map { s -> s.getString("key") } }.distinct().forEach { k -> byStatus.put(k, ls.count { it.optString("status") == k }) }
        obj("by_status" to byStatus, "total" to ls.size, "mine" to ls.count { it.i("assigned_to") == uid }, "unassigned" to ls.count { !it.has("assigned_to") },
            "sources" to arr(ls.groupBy { it.s("source") ?: "-" }.map { (k, v) -> obj("source" to k, "count" to v.size) }.sortedByDescending { it.getInt("count") }))
    }
    get("/api/today") { today() }
    post("/api/sync") { obj("new_leads" to syncSheets(wsId) + db.mforms.values.filter { it.i("ws_id") == wsId && it.optBoolean("active", true) }.sumOf { metaImport(it, null) }) }
}

fun Call.today(): JSONObject {
    val now = db.now(); val off = (q["utc_offset"]?.toIntOrNull() ?: 0) * 60L
    val dayStart = Math.floorDiv(now + off, 86400L) * 86400 - off; val dayEnd = dayStart + 86400
    val mine = visibleLeads().filter { it.i("assigned_to") == uid || rank >= 2 && !it.has("assigned_to") }
    val waiting = mine.filter { !it.has("first_contact_at") && it.optString("status") !in CLOSED }.sortedBy { it.getLong("created_at") }
    val callNow = waiting.filter { now - it.getLong("created_at") <= 7 * 86400 }
    val rs = db.reminders.values.filter { it.i("user_id") == uid && !it.optBoolean("done") && leadIn(it) }.sortedBy { it.getLong("remind_at") }
    val overdue = rs.filter { it.getLong("remind_at") < now }; val todays = rs.filter { it.getLong("remind_at") in now until dayEnd }
    val myCalls = db.calls.values.filter { it.i("user_id") == uid && it.getLong("created_at") >= dayStart }
    val visits = db.visits.values.filter { it.i("user_id") == uid && it.getLong("starts_at") in dayStart until dayEnd && leadIn(it) }
    val teamLate = if (rank < 2) null else db.leadsOf(wsId).count { l ->
        val sla = db.projects[l.getInt("project_id")]?.optJSONObject("routing")?.i("sla_minutes") ?: 30
        l.i("assigned_to").let { it != null && it != uid } && !l.has("first_contact_at") && l.optString("status") !in CLOSED && now - l.getLong("created_at") > sla * 60
    }
    // The plan: each lead once, most urgent reason first.
    val plan = LinkedHashMap<Int, JSONObject>()
    fun item(l: JSONObject?, kind: String, group: String, score: Int, why: String, due: Long? = null, r: JSONObject? = null) {
        if (l == null || plan.containsKey(l.id)) return
        val note = db.notes.values.filter { it.i("lead_id") == l.id && it.optString("kind") == "note" }.maxByOrNull { it.getLong("created_at") }
        plan[l.id] = obj("lead" to db.leadJson(l), "kind" to kind, "group" to group, "score" to score, "why" to why, "due_at" to due,
            "note" to note?.s("body"), "note_important" to note?.optBoolean("important"), "reminder_id" to r?.id, "reminder_text" to r?.s("text"))
    }
    fun leadOf(r: JSONObject) = db.leads[r.getInt("lead_id")]
    overdue.forEach { item(leadOf(it), "overdue", "now", 100, "Follow-up was due ${ago(now - it.getLong("remind_at"))} ago", it.getLong("remind_at"), it) }
    todays.filter { it.getLong("remind_at") < now + 1800 }.forEach { item(leadOf(it), "due_soon", "now", 90, "Follow-up due now", it.getLong("remind_at"), it) }
    callNow.forEach { item(it, "new", "now", 80, "Waiting ${ago(now - it.getLong("created_at"))} for a first call") }
    todays.forEach { item(leadOf(it), "promised", "today", 60, "You promised a call back", it.getLong("remind_at"), it) }
    visits.filter { it.optString("status") == "scheduled" }.forEach { item(db.leads[it.getInt("lead_id")], "scheduled", "today", 55, "Visit today", it.getLong("starts_at")) }
    mine.filter { it.has("first_contact_at") && it.optString("status") !in CLOSED }.forEach { l ->
        val last = db.calls.values.filter { it.i("lead_id") == l.id }.maxByOrNull { it.getLong("created_at") }
        val quiet = now - l.optLong("last_contact_at", l.getLong("first_contact_at"))
        when {
            last != null && last.optString("outcome") in setOf("no_answer", "busy") && now - last.getLong("created_at") < 3 * 86400 ->
                item(l, "retry", "worth", 40, "Didn't pick up ${ago(now - last.getLong("created_at"))} ago")
            quiet > 3 * 86400 && l.optString("status") in setOf("interested", "site_visit", "negotiation", "counselling", "applied", "qualified") ->
                item(l, "hot", "worth", 45, "${db.status(db.projects[l.getInt("project_id")], l.getString("status"))?.optString("label")} · no contact for ${ago(quiet)}")
            quiet > 7 * 86400 -> item(l, "quiet", "worth", 30, "No contact for ${ago(quiet)}")
        }
    }
    return obj("call_now" to arr(callNow.take(20).map { db.leadJson(it).put("waiting_seconds", now - it.getLong("created_at")) }),
        "call_now_total" to callNow.size, "older_uncontacted" to waiting.size - callNow.size,
        "overdue" to arr(overdue.map(db::reminderJson)), "today" to arr(todays.map(db::reminderJson)),
        "later_count" to rs.count { it.getLong("remind_at") >= dayEnd },
        "done_today" to obj("calls" to myCalls.size, "connected" to myCalls.count { it.optString("outcome") == "connected" }),
        "team_late" to teamLate, "plan" to arr(plan.values.take(15)), "visits" to arr(visits.sortedBy { it.getLong("starts_at") }.map(db::visitJson)))
}

fun Call.memberReport(): JSONObject {
    val target = id(); need(target == uid || rank >= 2)
    val m = db.member(wsId, target) ?: notFound("This member"); val u = db.users[target]!!
    val now = db.now(); val off = (q["utc_offset"]?.toIntOrNull() ?: 0) * 60L
    val from = q["from"]?.toLongOrNull() ?: (now - 30 * 86400); val to = q["to"]?.toLongOrNull() ?: now
    val wsLeads = db.leadsOf(wsId).associateBy { it.id }
    val cs = db.calls.values.filter { it.i("user_id") == target && it.i("lead_id") in wsLeads && it.getLong("created_at") in from..to }
    fun n(vararg o: String) = cs.count { it.optString("outcome") in o }
    fun day(t: Long) = LocalDate.ofEpochDay(Math.floorDiv(t + off, 86400L)).toString()
    val byDay = cs.groupBy { day(it.getLong("created_at")) }
    val days = (0..Math.floorDiv(to - from, 86400L).coerceAtMost(92)).map { day(from + it * 86400) }.distinct().map { d ->
        obj("day" to d, "calls" to (byDay[d]?.size ?: 0), "connected" to (byDay[d]?.count { it.optString("outcome") == "connected" } ?: 0))
    }
    val assigned = wsLeads.values.filter { it.i("assigned_to") == target }
    val contacted = assigned.filter { it.optLong("first_contact_at") in from..to }
    fun st(l: JSONObject, key: String) = db.status(db.projects[l.getInt("project_id")], key)
    val moves = db.notes.values.filter { it.i("user_id") == target && it.has("to") && it.i("lead_id") in wsLeads && it.getLong("created_at") in from..to }
    val rs = db.reminders.values.filter { it.i("user_id") == target && !it.optBoolean("done") && it.i("lead_id") in wsLeads }
    return obj("member" to obj("id" to u.id, "name" to u.getString("name"), "email" to u.getString("email"), "role" to m.getString("role"),
            "joined_at" to m.optLong("joined_at"), "last_login_at" to u.l("last_login_at")),
        "from" to from, "to" to to,
        "calls" to obj("calls" to cs.size, "connected" to n("connected"), "no_answer" to n("no_answer"), "busy" to n("busy"), "missed" to n("missed"),
            "other" to n("wrong_number", "not_interested"), "whatsapp" to n("whatsapp"), "talk" to cs.sumOf { it.optInt("duration") }),
        "days" to arr(days),
        "leads" to obj("assigned" to assigned.size, "waiting" to assigned.count { !it.has("first_contact_at") },
            "new" to assigned.count { it.getLong("created_at") in from..to }, "contacted" to contacted.size,
            "avg_response" to contacted.takeIf { it.isNotEmpty() }?.map { it.getLong("first_contact_at") - it.getLong("created_at") }?.average()?.toLong()),
        "pipeline" to arr(assigned.groupBy { st(it, it.getString("status"))?.optString("label") ?: label(it.getString("status")) }.map { (k, v) ->
            obj("label" to k, "color" to (st(v[0], v[0].getString("status"))?.optString("color") ?: "grey"), "count" to v.size) }),
        "moves" to arr(moves.groupBy { mv -> db.leads[mv.getInt("lead_id")]?.let { st(it, mv.getString("to")) }?.optString("label") ?: label(mv.getString("to")) }
            .map { (k, v) -> obj("label" to k, "count" to v.size) }),
        "notes" to db.notes.values.count { it.i("user_id") == target && it.optString("kind") == "note" && it.i("lead_id") in wsLeads && it.getLong("created_at") in from..to },
        "follow_ups" to obj("overdue" to rs.count { it.getLong("remind_at") < now }, "upcoming" to rs.count { it.getLong("remind_at") >= now }),
        "recent" to arr(cs.sortedByDescending { it.getLong("created_at") }.take(10).map {
            obj("id" to it.id, "lead_id" to it.getInt("lead_id"), "lead_name" to wsLeads[it.getInt("lead_id")]?.s("name"), "outcome" to it.s("outcome"),
                "direction" to it.s("direction"), "duration" to it.i("duration"), "created_at" to it.getLong("created_at"))
        }))
}
