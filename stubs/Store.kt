// A stand-in for the TalveVia backend, which can't be had here: its in-memory data (rows kept as
// JSON objects in tables, loaded from stubs/seed.json), the rules shared by the endpoints (plan
// limits, routing, access) and the JSON shapes the app's parsers read.
package com.talvevia.stub

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom

val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
val SOURCE_NAMES = mapOf(
    "facebook" to "Facebook", "google_ads" to "Google Ads", "website" to "Website", "webhook" to "Webhook",
    "indiamart" to "IndiaMART", "justdial" to "JustDial", "99acres" to "99acres", "magicbricks" to "MagicBricks",
    "housing" to "Housing.com", "sheets" to "Google Sheets",
)
fun digits(s: String?) = s.orEmpty().filter(Char::isDigit)
/** Like the app's PhoneUtils.clean: digits with a leading + kept, 6 to 15 digits, else null. */
fun cleanPhone(p: String): String? {
    val t = p.trim().dropWhile { it !in '0'..'9' && it != '+' }
    return if (digits(t).length in 6..15) (if (t.startsWith("+")) "+" else "") + digits(t) else null
}
fun phoneKey(p: String?) = digits(p).takeLast(10)
fun label(key: String) = key.replace('_', ' ').replaceFirstChar { it.uppercase() }

class Db(val seed: JSONObject, val base: String) {
    var shift = 0L
    fun now() = System.currentTimeMillis() / 1000 + shift
    private val tables = HashMap<String, LinkedHashMap<Int, JSONObject>>()
    fun tab(n: String): LinkedHashMap<Int, JSONObject> = tables.getOrPut(n) { LinkedHashMap() }
    val users get() = tab("users"); val workspaces get() = tab("workspaces"); val members get() = tab("members")
    val invites get() = tab("invites"); val plans get() = tab("plans"); val projects get() = tab("projects")
    val leads get() = tab("leads"); val notes get() = tab("notes"); val reminders get() = tab("reminders")
    val calls get() = tab("calls"); val visits get() = tab("visits"); val sources get() = tab("sources")
    val conns get() = tab("conns"); val mforms get() = tab("mforms"); val threads get() = tab("threads")
    val msgs get() = tab("msgs"); val actions get() = tab("actions"); val briefs get() = tab("briefs")
    val devices get() = tab("devices")

    val sessions = HashMap<String, Int>()
    val challenges = HashMap<String, JSONObject>()
    val resets = HashMap<String, JSONObject>()
    val resetTokens = HashMap<String, JSONObject>()
    val states = HashMap<String, JSONObject>()
    val qrs = HashMap<String, JSONObject>()
    val lastCodes = HashMap<String, String>()
    val mails = mutableListOf<String>()
    val metaConnected = mutableSetOf<Int>()
    private val rnd = SecureRandom()
    private var seq = 1000

    fun token(bytes: Int = 20) = ByteArray(bytes).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
    fun code6() = "%06d".format(rnd.nextInt(1_000_000))
    val started = now()
    fun nextId() = ++seq
    fun add(table: String, row: JSONObject): JSONObject { val id = ++seq; tab(table)[id] = row.put("id", id); return row }
    fun mail(to: String, text: String) { mails += "$to: $text"; println("[stub mail] to $to: $text") }

    fun hash(pw: String, salt: String = token(8)): String =
        salt + ":" + MessageDigest.getInstance("SHA-256").digest("$salt:$pw".toByteArray()).joinToString("") { "%02x".format(it) }
    fun checkPw(u: JSONObject, pw: String) = u.s("pw")?.let { hash(pw, it.substringBefore(':')) == it } == true

    init {
        val now = now()
        for (name in listOf("plans", "users", "workspaces", "members", "invites", "projects", "leads", "notes",
            "reminders", "calls", "visits", "sources", "conns", "mforms")) {
            val sec = seed.opt(name) ?: continue
            val rows = if (sec is JSONObject) {
                val cols = sec.getJSONArray("cols").strs()
                sec.getJSONArray("rows").let { r -> (0 until r.length()).map { r.getJSONArray(it) } }.map { a ->
                    JSONObject().apply { cols.forEachIndexed { c, k -> if (!a.isNull(c)) put(k, a.get(c)) } }
                }
            } else (sec as JSONArray).objs().map(::copy)
            rows.forEachIndexed { n, o ->
                // Times are stored in the seed as offsets from now: x_ago_h / x_in_h become x_at.
                for (k in o.keyList()) {
                    val h = (if (k.endsWith("_ago_h")) -1 else if (k.endsWith("_in_h")) 1 else 0) * o.optDouble(k, 0.0)
                    if (k.endsWith("_h")) o.put(k.substringBeforeLast('_').substringBeforeLast('_') + "_at", now + (h * 3600).toLong()).remove(k)
                }
                tab(name)[o.optInt("id", n + 1).also { o.put("id", it) }] = o
            }
        }
        users.values.forEach { u -> u.s("password")?.let { u.put("pw", hash(it)).remove("password") } }
        projects.values.forEach(::initProject)
        leads.values.forEach { l ->
            l.put("ws_id", projects[l.getInt("project_id")]!!.getInt("ws_id")).set("phone", l.s("phone")?.let(::cleanPhone))
            leads.values.firstOrNull { it.id < l.id && it.i("ws_id") == l.i("ws_id") && phoneKey(it.s("phone")) == phoneKey(l.s("phone")) }?.let { l.put("duplicate_of", it.id) }
        }
        seed.optJSONArray("meta_connected").ints().forEach { metaConnected += it }
    }

    // ---- look-ups ----
    fun userByEmail(e: String) = users.values.firstOrNull { it.optString("email").equals(e.trim(), true) }
    fun member(ws: Int, uid: Int) = members.values.firstOrNull { it.i("ws_id") == ws && it.i("user_id") == uid }
    fun membersOf(ws: Int) = members.values.filter { it.i("ws_id") == ws }
    fun projectsOf(ws: Int) = projects.values.filter { it.i("ws_id") == ws }
    fun leadsOf(ws: Int) = leads.values.filter { it.i("ws_id") == ws }
    fun industry(key: String?) = seed.optJSONArray("industries").objs().firstOrNull { it.optString("key") == key }
    fun plan(ws: Int) = plans[workspaces[ws]!!.optInt("plan_id", 1)] ?: plans.values.first()
    fun sheet(id: String) = seed.optJSONArray("sheets").objs().firstOrNull { it.optString("id") == id }
    fun statuses(p: JSONObject) = p.getJSONArray("statuses").objs()
    fun status(p: JSONObject?, key: String) = p?.let { statuses(it).firstOrNull { s -> s.optString("key") == key } }
    fun userName(id: Int?) = id?.let { users[it]?.s("name") }

    // ---- plan limits ----
    fun usage(ws: Int) = obj("leads" to leadsOf(ws).size, "users" to membersOf(ws).size,
        "sheets" to conns.values.filter { it.i("ws_id") == ws }.map { it.optString("spreadsheet_id") }.toSet().size)
    /** How many more leads the plan allows (Int.MAX_VALUE when unlimited). */
    fun leadRoom(ws: Int) = plan(ws).i("max_leads")?.let { (it - leadsOf(ws).size).coerceAtLeast(0) } ?: Int.MAX_VALUE
    fun limit(what: String): Nothing = throw ApiErr(403, "plan_limit", "Your plan's $what limit is reached. Upgrade to add more.")

    // ---- workspaces and accounts ----
    fun createUser(name: String, email: String, pw: String?, industry: String? = null): JSONObject {
        val u = add("users", obj("name" to name, "email" to email.lowercase(), "pw" to pw?.let { hash(it) }, "google" to (pw == null),
            "created_at" to now()))
        createWorkspace(u, "${name.substringBefore(' ')}'s workspace", industry)
        return u
    }
    fun createWorkspace(u: JSONObject, name: String, industry: String? = null): JSONObject {
        val w = add("workspaces", obj("name" to name, "industry" to (industry ?: ""), "plan_id" to plans.values.first().id))
        add("members", obj("ws_id" to w.id, "user_id" to u.id, "role" to "owner", "joined_at" to now()))
        u.put("active_ws", w.id)
        return w
    }
    fun initProject(p: JSONObject) {
        val ind = industry(p.s("industry")) ?: industry("other")
        if (!p.has("statuses")) p.put("statuses", arr(ind?.optJSONArray("statuses").objs().map {
            obj("key" to it.getString("key"), "label" to it.getString("label"), "color" to it.optString("color", "grey"), "enabled" to true)
        }))
        val cols = p.optJSONArray("columns") ?: ind?.optJSONArray("columns") ?: JSONArray()
        p.put("columns", arr((0 until cols.length()).map { c -> cols.get(c).let { if (it is JSONObject) it else obj("id" to ++seq, "label" to it, "type" to "text") } }))
        p.put("hook", p.s("hook") ?: token(8))
        for (k in listOf("description", "color", "industry")) if (!p.has(k)) p.put(k, if (k == "color") "blue" else "")
    }
    /** After leaving or losing a workspace: move to another, or to a fresh one of their own. */
    fun ensureActive(u: JSONObject) {
        if (member(u.optInt("active_ws"), u.id) != null) return
        members.values.firstOrNull { it.i("user_id") == u.id }?.let { u.put("active_ws", it.getInt("ws_id")) }
            ?: createWorkspace(u, "${u.optString("name").substringBefore(' ')}'s workspace")
    }
    fun deleteWorkspace(ws: Int) {
        val leadIds = leadsOf(ws).map { it.id }.toSet(); val threadIds = threads.values.filter { it.i("ws_id") == ws }.map { it.id }.toSet()
        for ((n, t) in tables) if (n != "users") t.values.removeIf { it.i("ws_id") == ws || it.i("lead_id") in leadIds || it.i("thread_id") in threadIds }
        workspaces.remove(ws)
        users.values.filter { it.i("active_ws") == ws }.forEach(::ensureActive)
    }
    fun removeMember(ws: Int, uid: Int) {
        members.values.removeIf { it.i("ws_id") == ws && it.i("user_id") == uid }
        leadsOf(ws).filter { it.i("assigned_to") == uid }.forEach { it.remove("assigned_to") }
        users[uid]?.let(::ensureActive)
    }

    // ---- leads ----
    /** Adds a lead to a project: plan limit, default status, routing and duplicate check. */
    fun addLead(p: JSONObject, f: JSONObject, by: Int?): JSONObject {
        val ws = p.getInt("ws_id")
        if (leadRoom(ws) <= 0) limit("lead")
        val first = statuses(p).firstOrNull { it.optBoolean("enabled", true) }?.optString("key") ?: "new"
        val st = f.s("status") ?: first
        if (status(p, st) == null) bad("Unknown status: $st", "bad_status")
        val key = phoneKey(f.s("phone"))
        val dup = leadsOf(ws).firstOrNull { key.length >= 6 && phoneKey(it.s("phone")) == key || f.s("email") != null && it.s("email").equals(f.s("email"), true) }
        val l = add("leads", copy(f).put("ws_id", ws).put("project_id", p.id).put("status", st).set("duplicate_of", dup?.id))
        if (!l.has("created_at")) l.put("created_at", now())
        if (!l.has("assigned_to")) route(p)?.let { l.put("assigned_to", it) }
        if (!l.has("name")) l.put("name", f.s("phone") ?: f.s("email") ?: "Lead")
        activity(l, by, "Lead added" + (f.s("source")?.let { " from $it" } ?: ""))
        return l
    }
    /** The project's routing: next in turn (round robin) or the one with fewest open leads. */
    private fun route(p: JSONObject): Int? {
        val r = p.optJSONObject("routing") ?: return null
        if (r.optString("mode", "off") == "off") return null
        val ids = r.optJSONArray("user_ids").ints().filter { member(p.getInt("ws_id"), it) != null }
            .ifEmpty { membersOf(p.getInt("ws_id")).filter { rankOf(it.optString("role")) >= 1 }.map { it.getInt("user_id") } }
        if (ids.isEmpty()) return null
        if (r.optString("mode") == "least_busy")
            return ids.minBy { u -> leads.values.count { it.i("assigned_to") == u && !it.has("first_contact_at") } }
        val n = r.optInt("next"); r.put("next", n + 1); return ids[n % ids.size]
    }
    fun activity(l: JSONObject, by: Int?, text: String, to: String? = null) =
        add("notes", obj("lead_id" to l.id, "kind" to "activity", "body" to text, "user_id" to by, "to" to to, "created_at" to now()))
    fun setStatus(l: JSONObject, key: String, by: Int?) {
        val p = projects[l.getInt("project_id")]
        val s = status(p, key) ?: bad("Unknown status: $key", "bad_status")
        if (l.optString("status") == key) return
        activity(l, by, "Status: ${status(p, l.optString("status"))?.optString("label") ?: l.optString("status")} → ${s.optString("label")}", key)
        l.put("status", key)
    }
    fun contacted(l: JSONObject) { if (!l.has("first_contact_at")) l.put("first_contact_at", now()); l.put("last_contact_at", now()) }
    fun deleteLead(id: Int) { leads.remove(id); for (t in tables.values) t.values.removeIf { it.i("lead_id") == id } }

    // ---- JSON shapes read by the app ----
    fun leadJson(l: JSONObject): JSONObject {
        val p = projects[l.optInt("project_id")]; val st = status(p, l.optString("status"))
        return copy(l).put("status_label", st?.optString("label") ?: label(l.optString("status")))
            .put("status_color", st?.optString("color") ?: "grey").set("project_name", p?.s("name"))
            .set("assignee_name", userName(l.i("assigned_to")))
    }
    fun noteJson(n: JSONObject) = copy(n).set("author", userName(n.i("user_id")))
    fun reminderJson(r: JSONObject): JSONObject {
        val l = leads[r.getInt("lead_id")]
        return copy(r).put("lead_name", l?.optString("name") ?: "").set("lead_phone", l?.s("phone"))
    }
    fun callJson(c: JSONObject) = copy(c).set("by", userName(c.i("user_id")))
    fun visitJson(v: JSONObject): JSONObject {
        val l = leads[v.getInt("lead_id")]; val p = l?.let { projects[it.optInt("project_id")] }
        val kinds = mapOf("site_visit" to "Site visit", "meeting" to "Meeting", "demo" to "Demo", "appointment" to "Appointment", "test_drive" to "Test drive")
        val nth = visits.values.count { it.i("lead_id") == v.i("lead_id") && it.getLong("starts_at") <= v.getLong("starts_at") }
        val open = v.optString("status", "scheduled")
        return copy(v).put("kind_label", kinds[v.optString("kind")] ?: "Visit").put("lead_name", l?.optString("name") ?: "")
            .set("lead_phone", l?.s("phone")).set("project_name", p?.s("name")).set("project_id", p?.id)
            .set("host_name", userName(v.i("user_id"))).put("nth", nth).set("outcome_label", v.s("outcome")?.let(::label))
            .put("needs_outcome", (open == "scheduled" && v.getLong("starts_at") + v.optInt("duration_min", 60) * 60 < now()) ||
                (open == "done" && !v.has("outcome")))
    }
    fun detailJson(l: JSONObject): JSONObject {
        val of = { t: LinkedHashMap<Int, JSONObject> -> t.values.filter { it.i("lead_id") == l.id } }
        return obj("lead" to leadJson(l),
            "notes" to arr(of(notes).sortedByDescending { it.getLong("created_at") }.map(::noteJson)),
            "reminders" to arr(of(reminders).sortedBy { it.getLong("remind_at") }.map(::reminderJson)),
            "calls" to arr(of(calls).sortedByDescending { it.getLong("created_at") }.map(::callJson)),
            "visits" to arr(of(visits).sortedBy { it.getLong("starts_at") }.map(::visitJson)),
            "ai_brief" to briefs[l.id]?.let { briefJson(l, it, "text") })
    }
    fun briefJson(l: JSONObject, b: JSONObject, textKey: String): JSONObject {
        // Row ids come from one rising sequence, so any note, call or visit made after the brief has a larger id.
        val newer = (notes.values + calls.values + visits.values).any { it.i("lead_id") == l.id && it.id > b.getInt("seq") }
        return obj(textKey to b.getString("text"), "created_at" to b.getLong("created_at"), "by" to userName(b.i("user_id")), "newer_activity" to newer)
    }
    fun projectJson(p: JSONObject): JSONObject {
        val ls = leads.values.filter { it.i("project_id") == p.id }
        val byStatus = JSONObject().apply { statuses(p).forEach { s -> put(s.getString("key"), ls.count { it.optString("status") == s.getString("key") }) } }
        val cs = conns.values.filter { it.i("project_id") == p.id }
        val kinds = (listOf("facebook" to mforms.values.count { it.i("project_id") == p.id }, "sheets" to cs.size) +
            sources.values.filter { it.i("project_id") == p.id }.groupBy { it.getString("kind") }.map { (k, v) -> k to v.size }).filter { it.second > 0 }
        return copy(p).put("lead_count", ls.size).put("by_status", byStatus).put("connections", arr(cs.map(::connJson)))
            .put("sources", arr(kinds.map { obj("kind" to it.first, "count" to it.second) })).put("brief", p.optJSONObject("brief") ?: JSONObject())
            .put("routing", p.optJSONObject("routing") ?: obj("mode" to "off", "user_ids" to JSONArray())).set("capi", null).set("hook", null)
    }
    fun connJson(c: JSONObject) = copy(c).put("spreadsheet_name", sheet(c.getString("spreadsheet_id"))?.optString("name") ?: c.getString("spreadsheet_id"))
        .put("lead_count", leads.values.count { it.i("conn_id") == c.id })
    fun userJson(u: JSONObject, m: JSONObject) = obj("id" to u.id, "name" to u.getString("name"), "email" to u.getString("email"),
        "picture" to u.s("picture"), "role" to m.getString("role"), "all_projects" to m.optBoolean("all_projects", true),
        "project_ids" to (m.optJSONArray("project_ids") ?: JSONArray()),
        "lead_count" to leadsOf(m.getInt("ws_id")).count { it.i("assigned_to") == u.id })
    fun teamJson(ws: Int) = obj("members" to arr(membersOf(ws).map { userJson(users[it.getInt("user_id")]!!, it) }),
        "invites" to arr(invites.values.filter { it.i("ws_id") == ws }.map(::copy)))
    fun invitationJson(v: JSONObject) = copy(v).put("workspace_name", workspaces[v.getInt("ws_id")]!!.getString("name"))
        .put("workspace_id", v.getInt("ws_id")).set("invited_by", userName(v.i("invited_by")))
        .put("project_names", arr(v.optJSONArray("project_ids").ints().mapNotNull { projects[it]?.s("name") }))
    fun access(m: JSONObject): JSONObject {
        val r = rankOf(m.getString("role"))
        return obj("role" to m.getString("role"), "all_projects" to (r >= 3 || m.optBoolean("all_projects", true)),
            "project_ids" to (m.optJSONArray("project_ids") ?: JSONArray()), "can_manage" to (r >= 3), "can_manage_team" to (r >= 3),
            "can_assign" to (r >= 2), "can_delete_leads" to (r >= 2), "can_edit_leads" to (r >= 1), "own_leads_only" to (r == 1))
    }
    fun meJson(u: JSONObject): JSONObject {
        val ws = u.getInt("active_ws"); val w = workspaces[ws]!!; val m = member(ws, u.id)!!
        return obj("user" to userJson(u, m), "workspace" to obj("id" to ws, "name" to w.getString("name"), "industry" to w.optString("industry")),
            "has_connection" to conns.values.any { it.i("ws_id") == ws }, "google_connected" to u.optBoolean("google"),
            "has_password" to u.has("pw"), "plan" to copy(plan(ws)), "usage" to usage(ws), "access" to access(m),
            "workspaces" to arr(members.values.filter { it.i("user_id") == u.id }.map { mm ->
                val wid = mm.getInt("ws_id")
                obj("id" to wid, "name" to workspaces[wid]!!.getString("name"), "role" to mm.getString("role"), "members" to membersOf(wid).size, "active" to (wid == ws))
            }),
            "invitations" to arr(invites.values.filter { it.optString("email").equals(u.getString("email"), true) }.map(::invitationJson)),
            "ai" to aiStatus(u), "morning_brief" to u.opt("morning_brief"))
    }
}
