// A stand-in for the TalveVia backend, which can't be had here: the AI assistant without an LLM.
// Answers are computed from the workspace's data (counts by status, finding leads by name, who
// to call first, team numbers) and streamed as SSE (thread, step, delta, card, done events);
// proposed changes are action cards with confirm / cancel / undo. Also lead briefs and WhatsApp drafts.
package com.talvevia.stub

import org.json.JSONObject
import java.time.LocalDate

private const val UNDO_SECONDS = 600L
private const val ACTION_TTL = 3600L
private val PURPOSES = listOf(
    "intro" to Triple("First hello", "I got your enquiry about %s and would love to help.", "aapne %s ke baare mein enquiry ki thi, main help karna chahta hoon."),
    "follow_up" to Triple("Follow up", "just following up on %s. Is now a good time to talk?", "%s ke baare mein follow up kar raha hoon. Kya abhi baat kar sakte hain?"),
    "missed_call" to Triple("After a missed call", "I tried calling you about %s. When can I call back?", "maine aapko %s ke liye call kiya tha. Kab call karun?"),
    "visit_reminder" to Triple("Visit reminder", "a reminder of your visit for %s. See you there!", "%s ki visit yaad dila raha hoon. Milte hain!"),
    "after_visit" to Triple("After the visit", "thank you for visiting %s. What did you think?", "%s visit karne ke liye dhanyavaad. Aapko kaisa laga?"),
    "offer" to Triple("Share the offer", "there is a special offer on %s right now.", "%s par abhi special offer chal raha hai."),
)

fun Db.aiStatus(u: JSONObject): JSONObject {
    val ws = u.getInt("active_ws"); val limit = plan(ws).optLong("ai_tokens", 20000)
    val month = LocalDate.ofEpochDay(now() / 86400); val since = month.withDayOfMonth(1).toEpochDay() * 86400
    val tids = threads.values.filter { it.i("ws_id") == ws }.map { it.id }.toSet()
    val used = msgs.values.filter { it.i("thread_id") in tids && it.getLong("created_at") >= since }.sumOf { it.optLong("tokens") }
    val left = (limit - used).coerceAtLeast(0)
    return obj("enabled" to (left > 0), "reason" to if (left > 0) null else "limit", "limit" to limit, "used" to used, "left" to left,
        "month" to month.toString().take(7), "name" to "TalveVia AI", "big_change" to 50,
        "suggestions" to arr(listOf("Who should I call first today?", "How many leads by status?", "Leads waiting for a first call", "How did my team do this month?")))
}
fun Db.actionCard(a: JSONObject) = copy(a).put("type", "action").put("can_undo", a.optString("status") == "done" && now() < a.optLong("undo_until"))
fun Db.msgJson(m: JSONObject) = copy(m).put("cards", arr(m.optJSONArray("cards").objs().map { c ->
    if (c.optString("type") == "action") actions[c.getInt("id")]?.let(::actionCard) ?: c else c }))

private fun Call.leadItem(l: JSONObject, note: String? = null) = db.leadJson(l).let {
    obj("id" to l.id, "name" to it.s("name"), "status" to it.s("status"), "status_label" to it.s("status_label"), "status_color" to it.s("status_color"),
        "project_name" to it.s("project_name"), "phone" to it.s("phone"), "assignee_name" to it.s("assignee_name"),
        "last_contact_at" to l.l("last_contact_at"), "created_at" to l.l("created_at"), "note" to note)
}
private fun leadsCard(title: String, items: List<JSONObject>) = obj("type" to "leads", "title" to title, "items" to arr(items))
private fun statsCard(title: String, items: List<Pair<String, Any>>) =
    obj("type" to "stats", "title" to title, "items" to arr(items.map { obj("label" to it.first, "value" to it.second.toString()) }))
private fun Call.findLeads(text: String): List<JSONObject> {
    val words = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 3 }
    if (words.isEmpty()) return emptyList()
    val scored = visibleLeads().map { l -> l to words.count { w -> l.optString("name").lowercase().split(' ').any { it.startsWith(w) } } }.filter { it.second > 0 }
    val best = scored.maxOfOrNull { it.second } ?: return emptyList()
    return scored.filter { it.second == best }.map { it.first }.take(10)
}
/** The status of the lead's project whose label or key matches [text]. */
private fun Call.statusFor(l: JSONObject, text: String) = db.statuses(db.projects[l.getInt("project_id")]!!).firstOrNull {
    text.trim().trimEnd('.', '!').let { t -> it.getString("label").equals(t, true) || it.getString("key").equals(t.replace(' ', '_'), true) }
}

private class Answer { val steps = mutableListOf<String>(); var text = ""; val cards = mutableListOf<JSONObject>() }

private fun Call.propose(kind: String, targets: List<JSONObject>, summary: String, detail: String?, value: Any?): JSONObject {
    val a = db.add("actions", obj("ws_id" to wsId, "user_id" to uid, "kind" to kind, "summary" to summary, "detail" to detail, "status" to "pending",
        "lead_id" to targets.singleOrNull()?.id, "lead_ids" to arr(targets.map { it.id }), "value" to value, "leads" to targets.size,
        "big" to (targets.size >= 50), "created_at" to db.now()))
    return obj("type" to "action", "id" to a.id)
}

/** Works out the reply to one chat message from the workspace's data. */
private fun Call.answer(msg: String): Answer {
    val a = Answer(); val m = msg.lowercase().trim()
    val move = Regex("^(?:move|mark|set|change|put)\\s+(.+?)\\s+(?:to|as|in|into)\\s+(.+)$").find(m)
    val assign = Regex("^(?:assign|give)\\s+(.+?)\\s+to\\s+(.+)$").find(m)
    when {
        move != null || assign != null -> {
            a.steps += "Finding the leads…"
            val (who, what) = (move ?: assign)!!.destructured
            val all = Regex("^all\\s+(.+?)\\s+leads?$").find(who)?.groupValues?.get(1)
            val targets = if (all != null) visibleLeads().filter { l -> statusFor(l, all)?.getString("key") == l.getString("status") } else findLeads(who).take(1)
            val member = if (assign != null) db.membersOf(wsId).map { db.users[it.getInt("user_id")]!! }.firstOrNull { u ->
                what.trim().let { w -> w == "me" && u.id == uid || u.getString("name").lowercase().split(' ').any { it == w.split(' ')[0] } } } else null
            val st = if (move != null) targets.firstOrNull()?.let { statusFor(it, what) } else null
            when {
                rank < 1 || assign != null && rank < 2 -> a.text = "Your role can't make that change."
                targets.isEmpty() -> a.text = "I couldn't find a lead matching \"$who\"."
                move != null && st == null -> a.text = "There is no status called \"$what\" in that project."
                assign != null && member == null -> a.text = "I couldn't find \"$what\" in your team."
                else -> {
                    val names = if (targets.size == 1) targets[0].getString("name") else "${targets.size} leads"
                    a.text = "Here is the change. Confirm it to apply."
                    val cur = targets.singleOrNull()?.let { "Now: ${db.leadJson(it).getString("status_label")}" }
                    a.cards += if (st != null) propose("status", targets, "Move $names to ${st.getString("label")}", cur, st.getString("key"))
                        else propose("assign", targets, "Assign $names to ${member!!.getString("name")}", null, member.id)
                }
            }
        }
        listOf("how many", "count", "by status", "pipeline", "breakdown", "stats").any { it in m } -> {
            a.steps += "Counting your leads…"
            val ls = visibleLeads(); val byLabel = ls.groupBy { db.leadJson(it).getString("status_label") }.mapValues { it.value.size }
            a.text = "You have ${ls.size} leads. " + byLabel.entries.sortedByDescending { it.value }.joinToString(", ") { "${it.value} ${it.key}" } + "."
            a.cards += statsCard("Leads by status", byLabel.entries.map { it.key to it.value } + listOf("Unassigned" to ls.count { !it.has("assigned_to") }))
        }
        listOf("call first", "who should i call", "today", "plan", "hottest").any { it in m } -> {
            a.steps += "Looking at today's plan…"
            val plan = today().getJSONArray("plan").objs().take(5)
            a.text = if (plan.isEmpty()) "Nothing urgent: you're all caught up." else "Start with these ${plan.size}, most urgent first."
            if (plan.isNotEmpty()) a.cards += leadsCard("Call first", plan.map { leadItem(db.leads[it.getJSONObject("lead").id]!!, it.optString("why")) })
        }
        listOf("waiting", "uncontacted", "first call", "not called", "new leads").any { it in m } -> {
            a.steps += "Finding leads nobody has called…"
            val ls = visibleLeads().filter { !it.has("first_contact_at") }.sortedBy { it.getLong("created_at") }
            a.text = if (ls.isEmpty()) "Every lead has been contacted." else "${ls.size} leads are waiting for a first call. The oldest have waited longest."
            if (ls.isNotEmpty()) a.cards += leadsCard("Waiting for a first call", ls.take(10).map { leadItem(it, "Waiting ${ago(db.now() - it.getLong("created_at"))}") })
        }
        "team" in m || "month" in m -> {
            a.steps += "Adding up this month's calls…"
            val since = LocalDate.ofEpochDay(db.now() / 86400).withDayOfMonth(1).toEpochDay() * 86400
            val rows = db.membersOf(wsId).map { mm ->
                val cs = db.calls.values.filter { it.i("user_id") == mm.i("user_id") && it.getLong("created_at") >= since && db.leads[it.getInt("lead_id")]?.i("ws_id") == wsId }
                db.userName(mm.i("user_id"))!! to "${cs.size} calls, ${cs.count { it.optString("outcome") == "connected" }} connected"
            }
            a.text = "This month so far: " + rows.joinToString("; ") { "${it.first}: ${it.second}" } + "."
            a.cards += statsCard("Team this month", rows)
        }
        else -> {
            a.steps += "Searching your leads…"
            val found = findLeads(m.removePrefix("find").removePrefix("show").removePrefix("search"))
            if (found.isEmpty()) a.text = "I can count your leads by status, find a lead by name, list who to call first or who is waiting, " +
                "sum up the team's month, and move or assign leads (\"move Rahul to Interested\")."
            else {
                a.text = if (found.size == 1) found[0].let { l -> "${l.getString("name")} is ${db.leadJson(l).getString("status_label")}" +
                    (db.userName(l.i("assigned_to"))?.let { ", with $it" } ?: ", unassigned") + "." } else "I found ${found.size} leads."
                a.cards += leadsCard("Leads", found.map { leadItem(it) })
            }
        }
    }
    return a
}

private fun Call.briefText(l: JSONObject): String {
    val j = db.leadJson(l); val now = db.now()
    val cs = db.calls.values.filter { it.i("lead_id") == l.id }.sortedBy { it.getLong("created_at") }
    val next = db.reminders.values.filter { it.i("lead_id") == l.id && !it.optBoolean("done") }.minByOrNull { it.getLong("remind_at") }
    val note = db.notes.values.filter { it.i("lead_id") == l.id && it.optString("kind") == "note" }.maxByOrNull { it.getLong("created_at") }
    val visit = db.visits.values.filter { it.i("lead_id") == l.id }.maxByOrNull { it.getLong("starts_at") }
    return listOfNotNull(
        "${l.getString("name")} · ${j.getString("status_label")}" + (j.s("project_name")?.let { " in $it" } ?: "") + ".",
        "Came in ${ago(now - l.getLong("created_at"))} ago" + (l.s("source")?.let { " from $it" } ?: "") + (l.s("city")?.let { ", based in $it" } ?: "") + ".",
        cs.lastOrNull()?.let { "${cs.size} call(s); last: ${label(it.getString("outcome")).lowercase()} ${ago(now - it.getLong("created_at"))} ago." }
            ?: "Not called yet.",
        visit?.getLong("starts_at")?.let { at ->
            "Visit " + (if (at > now) "planned in ${ago(at - now)}." else "was ${ago(now - at)} ago (${visit.optString("status")}).")
        },
        next?.getLong("remind_at")?.let { at ->
            "Next follow-up: ${next.optString("text").ifEmpty { "call" }} " + (if (at < now) "(overdue)." else "in ${ago(at - now)}.")
        },
        note?.let { "Latest note: ${it.getString("body").take(200)}" })
        .joinToString("\n")
}

fun Router.aiRoutes() {
    get("/api/ai/status") { db.aiStatus(user) }
    get("/api/ai/threads") {
        obj("threads" to arr(db.threads.values.filter { it.i("ws_id") == wsId && it.i("user_id") == uid }.sortedByDescending { it.getLong("updated_at") }.map(::copy)))
    }
    fun Call.thread(id: Int = id()) = db.threads[id]?.takeIf { it.i("user_id") == uid && it.i("ws_id") == wsId } ?: notFound("This chat")
    get("/api/ai/threads/#") {
        val t = thread(); obj("thread" to t, "messages" to arr(db.msgs.values.filter { it.i("thread_id") == t.id }.map(db::msgJson)))
    }
    delete("/api/ai/threads/#") { val t = thread(); db.msgs.values.removeIf { it.i("thread_id") == t.id }; db.threads.remove(t.id); obj("ok" to true) }
    post("/api/ai/chat") {
        val msg = body.s("message")?.trim() ?: bad("Ask something first")
        val status = db.aiStatus(user)
        if (!status.getBoolean("enabled")) throw ApiErr(429, "ai_limit", "Monthly AI limit reached. It resets at the start of next month.")
        val now = db.now()
        val t = body.i("thread_id")?.let { thread(it) } ?: db.add("threads", obj("ws_id" to wsId, "user_id" to uid, "title" to msg.take(40), "created_at" to now))
        t.put("updated_at", now)
        db.add("msgs", obj("thread_id" to t.id, "role" to "user", "content" to msg, "created_at" to now))
        val a = answer(msg)
        val usage = obj("input" to 40 + msg.length / 4, "output" to 10 + a.text.length / 4 + a.cards.size * 30)
        val reply = db.add("msgs", obj("thread_id" to t.id, "role" to "assistant", "content" to a.text, "cards" to arr(a.cards), "created_at" to now,
            "tokens" to usage.getInt("input") + usage.getInt("output")))
        val left = status.getLong("left") - reply.getLong("tokens")
        if (ex.requestHeaders.getFirst("Accept")?.contains("event-stream") != true)
            return@post obj("thread_id" to t.id, "title" to t.getString("title"), "message" to db.msgJson(reply), "usage" to usage, "left" to left)
        val words = a.text.split(' ')
        Sse(listOf("thread" to obj("thread_id" to t.id, "title" to t.getString("title"))) + a.steps.map { "step" to obj("text" to it) } +
            words.chunked(4).mapIndexed { i, c -> "delta" to obj("text" to (if (i > 0) " " else "") + c.joinToString(" ")) } +
            db.msgJson(reply).getJSONArray("cards").objs().map { "card" to it } +
            listOf("done" to obj("message_id" to reply.id, "usage" to usage, "left" to left)))
    }
    fun Call.action() = db.actions[id()]?.takeIf { it.i("ws_id") == wsId && it.i("user_id") == uid } ?: notFound("This action")
    fun Call.decided(a: JSONObject, want: String) {
        if (a.getString("status") == "pending" && db.now() - a.getLong("created_at") > ACTION_TTL) a.put("status", "expired")
        if (want == "undo" && a.getString("status") == "done" && db.now() <= a.optLong("undo_until")) return
        if (want != "undo" && a.getString("status") == "pending") return
        throw ApiErr(409, "action_${a.getString("status")}", "This change is already ${a.getString("status")}")
    }
    fun Call.applied(a: JSONObject) = obj("action" to db.actionCard(a), "lead" to a.i("lead_id")?.let { db.leads[it] }?.let(db::leadJson))
    post("/api/ai/actions/#/confirm") {
        val a = action(); decided(a, "confirm"); edit()
        val prev = JSONObject(); var n = 0
        for (id in a.getJSONArray("lead_ids").ints()) {
            val l = db.leads[id]?.takeIf(::canSee) ?: continue
            if (a.getString("kind") == "status") {
                if (db.status(db.projects[l.getInt("project_id")], a.getString("value")) == null) continue
                prev.put("$id", l.getString("status")); db.setStatus(l, a.getString("value"), uid)
            } else { need(rank >= 2); prev.put("$id", l.opt("assigned_to") ?: 0); l.put("assigned_to", a.getInt("value")) }
            n++
        }
        if (n == 0) a.put("status", "failed").put("result", "None of the leads could be changed")
        else a.put("status", "done").put("prev", prev).put("undo_until", db.now() + UNDO_SECONDS).put("result", "Done: $n lead${if (n == 1) "" else "s"} updated")
        applied(a)
    }
    post("/api/ai/actions/#/cancel") { val a = action(); decided(a, "cancel"); a.put("status", "cancelled"); obj("action" to db.actionCard(a)) }
    post("/api/ai/actions/#/undo") {
        val a = action(); decided(a, "undo")
        val prev = a.getJSONObject("prev")
        for (k in prev.keyList()) {
            val l = db.leads[k.toInt()] ?: continue
            if (a.getString("kind") == "status") db.setStatus(l, prev.getString(k), uid) else l.set("assigned_to", prev.getInt(k).takeIf { it > 0 })
        }
        a.put("status", "undone").put("result", "Undone"); applied(a)
    }
    post("/api/ai/messages/#/feedback") {
        val m = db.msgs[id()]?.takeIf { it.getString("role") == "assistant" && db.threads[it.getInt("thread_id")]?.i("user_id") == uid } ?: notFound("This answer")
        val vote = body.optString("vote"); if (vote !in setOf("up", "down")) bad("Vote up or down")
        m.put("feedback", vote).put("feedback_note", body.s("note") ?: ""); obj("vote" to vote)
    }
    post("/api/leads/#/ai/brief") {
        val l = lead()
        if (db.briefs[l.id] == null || body.optBoolean("fresh"))
            db.briefs[l.id] = obj("lead_id" to l.id, "text" to briefText(l), "user_id" to uid, "created_at" to db.now(), "seq" to db.nextId())
        db.briefJson(l, db.briefs[l.id]!!, "brief")
    }
    get("/api/leads/#/ai/whatsapp") {
        val l = lead(); val now = db.now()
        val last = db.calls.values.filter { it.i("lead_id") == l.id }.maxByOrNull { it.getLong("created_at") }
        val visit = db.visits.values.filter { it.i("lead_id") == l.id && it.optString("status") in setOf("scheduled", "done") }.maxByOrNull { it.getLong("starts_at") }
        val (sug, why) = when {
            visit != null && visit.getLong("starts_at") > now -> "visit_reminder" to "A visit is planned in ${ago(visit.getLong("starts_at") - now)}"
            visit != null && now - visit.getLong("starts_at") < 3 * 86400 -> "after_visit" to "They visited ${ago(now - visit.getLong("starts_at"))} ago"
            last != null && last.optString("outcome") in setOf("no_answer", "busy", "missed") -> "missed_call" to "Your last call didn't connect"
            !l.has("first_contact_at") -> "intro" to "You haven't spoken yet"
            else -> "follow_up" to "Last contact ${ago(now - l.optLong("last_contact_at", l.getLong("created_at")))} ago"
        }
        obj("purposes" to arr(PURPOSES.map { obj("key" to it.first, "label" to it.second.first) }), "suggested" to sug, "why" to why,
            "lang" to (user.s("wa_lang") ?: "hinglish"), "has_brief" to db.briefs.containsKey(l.id))
    }
    post("/api/leads/#/ai/whatsapp") {
        val l = lead(); val lang = body.optString("lang", "hinglish").takeIf { it in setOf("en", "hinglish", "hi") } ?: "hinglish"
        user.put("wa_lang", lang)
        val p = db.projects[l.getInt("project_id")]!!; val brief = p.optJSONObject("brief") ?: JSONObject()
        val purpose = PURPOSES.firstOrNull { it.first == body.s("purpose") } ?: PURPOSES[1]
        val first = l.getString("name").substringBefore(' '); val me = user.getString("name").substringBefore(' ')
        val org = ws.getString("name")
        val hello = when (lang) {
            "en" -> "Hi $first, this is $me from $org, "; "hi" -> "नमस्ते $first जी, मैं $org से $me, "; else -> "Namaste $first ji, main $me, $org se, "
        }
        val line = (if (lang == "en") purpose.second.second else purpose.second.third).format(p.getString("name"))
        val extra = listOfNotNull(brief.s("offer")?.takeIf { purpose.first == "offer" }, brief.s("location")?.takeIf { purpose.first == "visit_reminder" }?.let { "📍 $it" },
            body.s("goal")?.trim()?.replaceFirstChar { it.uppercase() })
        obj("text" to (hello + line + extra.joinToString("") { "\n$it" }))
    }
}
