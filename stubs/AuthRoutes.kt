// A stand-in for the TalveVia backend, which can't be had here: sign-up and sign-in (passwords,
// two-factor with TOTP or backup codes, reset codes "mailed" to stdout), web QR sign-in, the
// Google sign-in / linking pages, the account, devices, workspaces, team and invitations.
package com.talvevia.stub

import org.json.JSONObject

private fun Call.email(): String = body.optString("email").trim().lowercase().also { if (!EMAIL.matches(it)) bad("Enter a valid email address", "invalid_email") }
private fun newPassword(pw: String) {
    if (pw.length !in 8..72 || pw.none { it in 'a'..'z' || it in 'A'..'Z' } || pw.none { it in '0'..'9' })
        bad("Use 8 to 72 characters with a letter and a number", "weak_password")
}
/** A new session for the user: the token plus the same shape as /api/me. */
private fun Db.signedIn(u: JSONObject): JSONObject {
    val t = token(); sessions[t] = u.id; u.put("last_login_at", now())
    return meJson(u).put("token", t).put("two_factor", false)
}
/** Signs in, or asks for the second factor when the account has one. */
private fun Db.signInOrChallenge(u: JSONObject): JSONObject {
    if (!u.has("totp")) return signedIn(u)
    val c = token(); challenges[c] = obj("user_id" to u.id, "expires" to now() + 300, "tries" to 0)
    return obj("two_factor" to true, "challenge" to c)
}
private fun Call.access(m: JSONObject?) {
    val role = body.optString("role", "agent")
    if (role !in listOf("admin", "manager", "agent", "viewer")) bad("Pick a role", "bad_role")
    val pids = body.optJSONArray("project_ids").ints().filter { db.projects[it]?.i("ws_id") == wsId }
    (m ?: body).put("role", role).put("all_projects", body.optBoolean("all_projects", true)).put("project_ids", arr(pids))
}

fun Router.authRoutes() {
    post("/api/auth/signup", open = true) {
        val name = body.optString("name").trim(); val email = email(); val pw = body.optString("password")
        if (name.length < 2) bad("Enter your name", "invalid_name")
        newPassword(pw)
        if (db.userByEmail(email) != null) throw ApiErr(409, "email_taken", "An account with this email already exists. Sign in instead.")
        val ind = body.s("industry")?.also { if (db.industry(it) == null) bad("Unknown industry", "bad_industry") }
        db.signedIn(db.createUser(name, email, pw, ind))
    }
    post("/api/auth/login", open = true) {
        val u = db.userByEmail(body.optString("email"))
        if (u == null || !db.checkPw(u, body.optString("password"))) throw ApiErr(401, "invalid_credentials", "Wrong email or password")
        db.signInOrChallenge(u)
    }
    post("/api/auth/2fa", open = true) {
        val key = body.optString("challenge")
        val ch = db.challenges[key]?.takeIf { it.getLong("expires") > db.now() }
            ?: throw ApiErr(401, "challenge_expired", "This sign-in has expired. Sign in again.")
        val u = db.users[ch.getInt("user_id")]!!
        val code = body.optString("code").trim().lowercase().replace(" ", "")
        val backup = u.optJSONArray("backup")
        val ok = if (code.length == 6 && code.all(Char::isDigit)) (-1..1).any { StubServer.totp(u.getString("totp"), db.now() + it * 30) == code }
            else (0 until (backup?.length() ?: 0)).firstOrNull { backup!!.getString(it) == code }?.also { backup!!.remove(it) } != null
        if (!ok) {
            if (ch.put("tries", ch.getInt("tries") + 1).getInt("tries") >= 5) db.challenges.remove(key)
            bad("That code didn't work. Check it and try again.", "invalid_code")
        }
        db.challenges.remove(key)
        db.signedIn(u)
    }
    post("/api/auth/forgot", open = true) {
        val email = email(); val now = db.now()
        val wait = db.resets[email]?.let { 30 - (now - it.getLong("sent_at")) } ?: 0
        if (wait <= 0 && db.userByEmail(email) != null) {
            val code = db.code6(); db.lastCodes[email] = code
            db.resets[email] = obj("code" to code, "sent_at" to now, "expires" to now + 900, "tries" to 0)
            db.mail(email, "Your TalveVia password reset code is $code")
        }
        obj("resend_after" to if (wait > 0) wait else 30, "expires_in" to 900)
    }
    post("/api/auth/verify-code", open = true) {
        val email = email(); val r = db.resets[email]
        if (r == null || r.getLong("expires") < db.now() || r.getInt("tries") >= 5) bad("This code has expired. Ask for a new one.", "code_expired")
        if (r.getString("code") != body.optString("code").trim()) { r.put("tries", r.getInt("tries") + 1); bad("That code isn't right", "invalid_code") }
        db.resets.remove(email)
        val t = db.token(); db.resetTokens[t] = obj("email" to email, "expires" to db.now() + 900)
        obj("reset_token" to t)
    }
    post("/api/auth/reset", open = true) {
        val pw = body.optString("password"); newPassword(pw)
        val t = db.resetTokens.remove(body.optString("reset_token"))?.takeIf { it.getLong("expires") > db.now() }
            ?: bad("This reset link has expired. Start again.", "reset_expired")
        db.userByEmail(t.getString("email"))!!.put("pw", db.hash(pw))
        obj("ok" to true)
    }

    // Web sign-in by QR: a browser gets a code at /qr/new and polls /qr/status; the app approves it.
    get("/qr/new", open = true) {
        val qr = "tvqr-" + db.token(8)
        db.qrs[qr] = obj("browser" to (ex.requestHeaders.getFirst("User-Agent") ?: "A browser").take(60),
            "ip" to ex.remoteAddress.address.hostAddress, "expires" to db.now() + 120, "status" to "pending")
        obj("qr" to qr, "expires_in" to 120)
    }
    get("/qr/status", open = true) { copy(db.qrs[q["qr"].orEmpty()] ?: notFound("This code")).set("expires", null) }
    fun Call.qr() = db.qrs[body.optString("qr").trim()]?.takeIf { it.getLong("expires") > db.now() && it.getString("status") == "pending" }
        ?: throw ApiErr(410, "qr_expired", "This code has expired. Refresh it in the browser.")
    post("/api/qr-login/scan") { val r = qr(); obj("browser" to r.getString("browser"), "ip" to r.getString("ip"), "expires_in" to r.getLong("expires") - db.now()) }
    post("/api/qr-login/approve") { val t = db.token(); db.sessions[t] = uid; qr().put("status", "approved").put("token", t); obj("ok" to true) }
    post("/api/qr-login/deny") { qr().put("status", "denied"); obj("ok" to true) }

    route("DELETE", "/api/account") {
        if (body.optString("confirm") != "DELETE") bad("Type DELETE to confirm", "confirm_required")
        if (user.has("pw") && !db.checkPw(user, body.optString("password"))) throw ApiErr(403, "wrong_password", "Wrong password")
        db.users.remove(uid); db.sessions.values.removeIf { it == uid }
        db.members.values.filter { it.i("user_id") == uid }.forEach { m ->
            if (m.getString("role") == "owner") db.deleteWorkspace(m.getInt("ws_id")) else db.removeMember(m.getInt("ws_id"), uid)
        }
        obj("deleted" to true)
    }

    // Google: linking and sign-in are pages on the stand-in itself, standing in for Google's.
    post("/api/google/link") {
        val s = db.token(8); db.states[s] = obj("user_id" to uid)
        obj("url" to "${db.base}/auth/google/link?state=$s")
    }
    get("/auth/google/link", open = true) {
        val st = db.states.remove(q["state"].orEmpty()) ?: notFound("This link")
        // Unlike Google's own linking, which has the person sign in to Google and consent first,
        // this page asks for nothing: opening a link with a live state marks that state's user as
        // linked. Each state works once, since it is removed as it is read.
        db.users[st.getInt("user_id")]?.put("google", true)
        Redirect("talvevia://google")
    }
    // Signs in as ?email= (made on first use, like a Google sign-up); the owner when none is given.
    get("/auth/google/start", open = true) {
        // Google's real sign-in makes the person prove they hold the account. This page instead
        // takes the email straight from the query string. An address that fails EMAIL falls back
        // to the first entry of db.users, and an unknown one is created on the spot, with null
        // passed as its password.
        val email = q["email"]?.trim()?.lowercase()?.takeIf { EMAIL.matches(it) }
        val u = email?.let { db.userByEmail(it) ?: db.createUser(q["name"] ?: it.substringBefore('@'), it, null) } ?: db.users.values.first()
        u.put("google", true)
        val r = db.signInOrChallenge(u)
        Redirect(r.s("token")?.let { "$DEEP_LINK?token=$it" } ?: "$DEEP_LINK?error=" + java.net.URLEncoder.encode("This account uses 2-step sign-in. Log in with your email and password.", "UTF-8"))
    }

    get("/api/me") { db.meJson(user) }
    patch("/api/me") {
        if (body.has("morning_brief")) user.put("morning_brief", body.getBoolean("morning_brief"))
        body.s("name")?.trim()?.let { if (it.length < 2) bad("Enter your name"); user.put("name", it) }
        db.meJson(user)
    }
    post("/api/devices") {
        val t = body.s("token") ?: bad("Missing token")
        db.devices.values.removeIf { it.s("token") == t }
        db.add("devices", obj("token" to t, "user_id" to uid, "local_reminders" to body.optBoolean("local_reminders")))
        obj("ok" to true)
    }
    delete("/api/devices") { db.devices.values.removeIf { it.s("token") == body.s("token") && it.i("user_id") == uid }; obj("ok" to true) }
    get("/api/industries", open = true) { obj("industries" to db.seed.optJSONArray("industries")) }
    put("/api/industry") {
        need(rank >= 3)
        val key = body.optString("industry"); if (db.industry(key) == null) bad("Unknown industry", "bad_industry")
        ws.put("industry", key); obj("industry" to key)
    }

    // ---- Workspaces ----
    post("/api/workspaces") {
        val name = body.optString("name").trim(); if (name.isEmpty()) bad("Give the workspace a name")
        db.createWorkspace(user, name.take(60)); db.meJson(user)
    }
    post("/api/workspaces/#/switch") {
        if (db.member(id(), uid) == null) notFound("This workspace")
        user.put("active_ws", id()); db.meJson(user)
    }
    delete("/api/workspaces/#/membership") {
        val m = db.member(id(), uid) ?: notFound("This workspace")
        if (m.getString("role") == "owner") throw ApiErr(403, "owner_cannot_leave", "The owner can't leave their own workspace")
        db.removeMember(id(), uid); db.meJson(user)
    }

    // ---- Team (invite routes before /api/team/#) ----
    get("/api/team") { db.teamJson(wsId) }
    post("/api/team") {
        need(rank >= 3)
        val email = email()
        val u = db.userByEmail(email)
        if (u != null && db.member(wsId, u.id) != null) throw ApiErr(409, "already_member", "$email is already in the team")
        if (db.invites.values.any { it.i("ws_id") == wsId && it.getString("email") == email }) throw ApiErr(409, "already_invited", "$email is already invited")
        val max = db.plan(wsId).i("max_users")
        if (max != null && db.membersOf(wsId).size + db.invites.values.count { it.i("ws_id") == wsId } >= max) db.limit("team member")
        val inv = obj("ws_id" to wsId, "email" to email, "invited_by" to uid, "created_at" to db.now())
        access(inv); db.add("invites", inv)
        db.mail(email, "${user.getString("name")} invited you to ${ws.getString("name")} on TalveVia")
        db.teamJson(wsId)
    }
    fun Call.invite() = db.invites[id()]?.takeIf { it.i("ws_id") == wsId } ?: notFound("This invite")
    patch("/api/team/invite/#") { need(rank >= 3); access(invite()); db.teamJson(wsId) }
    delete("/api/team/invite/#") { need(rank >= 3); db.invites.remove(invite().id); db.teamJson(wsId) }
    fun Call.teammate(): JSONObject {
        need(rank >= 3)
        val m = db.member(wsId, id()) ?: notFound("This member")
        if (m.getString("role") == "owner" || id() == uid) throw ApiErr(403, "forbidden", "The owner's and your own access can't be changed here")
        return m
    }
    patch("/api/team/#") { access(teammate()); db.teamJson(wsId) }
    delete("/api/team/#") { teammate(); db.removeMember(wsId, id()); db.teamJson(wsId) }
    get("/api/team/#/report") { memberReport() }

    // ---- Invitations to me ----
    fun Call.mine() = db.invites[id()]?.takeIf { it.optString("email").equals(user.getString("email"), true) } ?: notFound("This invitation")
    get("/api/invitations") {
        obj("invitations" to arr(db.invites.values.filter { it.optString("email").equals(user.getString("email"), true) }.map(db::invitationJson)))
    }
    post("/api/invitations/#/accept") {
        val v = mine(); val ws = v.getInt("ws_id")
        if (db.member(ws, uid) == null) db.add("members", obj("ws_id" to ws, "user_id" to uid, "role" to v.getString("role"),
            "all_projects" to v.optBoolean("all_projects", true), "project_ids" to v.optJSONArray("project_ids"), "joined_at" to db.now()))
        db.invites.remove(v.id); user.put("active_ws", ws)
        db.meJson(user)
    }
    post("/api/invitations/#/decline") { db.invites.remove(mine().id); obj("ok" to true) }
}
