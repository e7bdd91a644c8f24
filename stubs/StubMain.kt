// A stand-in for the TalveVia backend JSON API, which can't be had here. It is a small HTTP server
// (JDK HttpServer + org.json only) that answers every endpoint the Android client calls, working
// on its own in-memory data loaded from stubs/seed.json. This file: entry point, the public API
// for tests (StubServer), routing, errors and the JSON helpers shared by the other files.
package com.talvevia.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Runs the stand-in on 127.0.0.1 and the port in system property `stub.port` (default 8787). */
fun main(args: Array<String>) {
    val port = System.getProperty("stub.port")?.toIntOrNull() ?: args.firstOrNull()?.toIntOrNull() ?: 8787
    val running = StubServer.start(port)
    println("stub listening on ${running.baseUrl}")
    Thread.sleep(Long.MAX_VALUE)
}

/** The deep link the Google sign-in page hands the token back on: `talvevia://auth?token=…`. */
const val DEEP_LINK = "talvevia://auth"

object StubServer {
    /** A started stand-in. Each start loads the seed afresh, so a new instance is a reset. */
    class Running internal constructor(
        val port: Int, val db: Db, private val http: HttpServer, private val pool: ExecutorService,
    ) {
        val baseUrl: String get() = "http://127.0.0.1:$port"
        fun stop() { http.stop(0); pool.shutdownNow() }
        /** The 6-digit code an authenticator shows now for the account's two-factor secret. */
        fun twoFactorCode(email: String): String = synchronized(db) {
            totp(db.userByEmail(email)?.s("totp") ?: error("$email has no two-factor secret"), db.now())
        }
        /** The last password-reset code "mailed" to [email] (also printed to stdout). */
        fun lastResetCode(email: String): String? = synchronized(db) { db.lastCodes[email.trim().lowercase()] }
        /** Everything "mailed" so far, oldest first, as "to: text". */
        fun mails(): List<String> = synchronized(db) { db.mails.toList() }
        /** Moves the stand-in's clock, e.g. to pass an undo window or a reminder time. */
        fun shiftClock(seconds: Long) = synchronized(db) { db.shift += seconds }
    }

    /** With [keep], serves that data instead of a fresh seed: the same stand-in back after a stop. */
    fun start(port: Int = 0, seed: File = seedFile(), keep: Db? = null): Running {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val bound = http.address.port
        val db = keep ?: Db(JSONObject(seed.readText()), "http://127.0.0.1:$bound")
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        val router = Router(db)
        http.executor = pool
        http.createContext("/") { router.handle(it) }
        http.start()
        return Running(bound, db, http, pool)
    }

    /** stubs/seed.json relative to the working directory (the repo root), or `-Dstub.seed=path`. */
    fun seedFile(): File =
        listOfNotNull(System.getProperty("stub.seed"), "stubs/seed.json", "seed.json").map(::File).firstOrNull { it.isFile }
            ?: error("stubs/seed.json not found from ${File(".").absolutePath}")

    /** RFC 6238 TOTP (HMAC-SHA1, 30 s steps, 6 digits) of a base32 secret, as authenticator apps compute it. */
    fun totp(secretBase32: String, timeSec: Long = System.currentTimeMillis() / 1000): String {
        val key = base32(secretBase32)
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(timeSec / 30).array())
        val o = h[h.size - 1].toInt() and 0xf
        val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
            ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return "%06d".format(bin % 1_000_000)
    }

    private fun base32(s: String): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var buf = 0; var bits = 0
        for (c in s.uppercase()) {
            val v = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c).takeIf { it >= 0 } ?: continue
            buf = (buf shl 5) or v; bits += 5
            if (bits >= 8) { out.write((buf shr (bits - 8)) and 0xff); bits -= 8 }
        }
        return out.toByteArray()
    }
}

// ---- Answers other than a plain 200 JSON object ----
class ApiErr(val status: Int, val code: String, msg: String) : RuntimeException(msg)
class Reply(val status: Int, val body: JSONObject)
class Sse(val events: List<Pair<String, JSONObject>>)
class Redirect(val location: String)
class Html(val text: String)

fun bad(msg: String, code: String = "invalid"): Nothing = throw ApiErr(400, code, msg)
fun notFound(what: String = "That"): Nothing = throw ApiErr(404, "not_found", "$what was not found")

/** One request: its parsed parts and, for signed-in routes, the caller and their seat. */
class Call(val db: Db, val q: Map<String, String>, val body: JSONObject, val p: List<String>, val ex: HttpExchange) {
    private val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
    val user: JSONObject by lazy {
        token?.let { db.sessions[it] }?.let { db.users[it] } ?: throw ApiErr(401, "unauthorized", "Your session has expired. Sign in again.")
    }
    val uid: Int get() = user.getInt("id")
    val wsId: Int get() = user.getInt("active_ws")
    val ws: JSONObject get() = db.workspaces[wsId]!!
    val member: JSONObject get() = db.member(wsId, uid)!!
    /** owner 4, admin 3, manager 2, agent 1, viewer 0. */
    val rank: Int get() = rankOf(member.optString("role"))
    fun id(i: Int = 0): Int = p[i].toInt()
    fun need(ok: Boolean, msg: String = "You don't have access to do that") { if (!ok) throw ApiErr(403, "forbidden", msg) }
}

fun rankOf(role: String) = when (role) { "owner" -> 4; "admin" -> 3; "manager", "member" -> 2; "viewer" -> 0; else -> 1 }

class Router(val db: Db) {
    private class Route(val method: String, val parts: List<String>, val open: Boolean, val h: Call.() -> Any)
    private val routes = mutableListOf<Route>()

    /** Pattern segments: `#` is an integer id, `*` any one segment (URL-decoded). Order matters. */
    fun route(method: String, pattern: String, open: Boolean = false, h: Call.() -> Any) {
        routes += Route(method, pattern.trim('/').split('/'), open, h)
    }
    fun get(p: String, open: Boolean = false, h: Call.() -> Any) = route("GET", p, open, h)
    fun post(p: String, open: Boolean = false, h: Call.() -> Any) = route("POST", p, open, h)
    fun patch(p: String, h: Call.() -> Any) = route("PATCH", p, false, h)
    fun put(p: String, h: Call.() -> Any) = route("PUT", p, false, h)
    fun delete(p: String, h: Call.() -> Any) = route("DELETE", p, false, h)

    init { authRoutes(); leadRoutes(); projectRoutes(); aiRoutes() }

    private fun match(parts: List<String>, segs: List<String>): List<String>? {
        if (parts.size != segs.size) return null
        val out = mutableListOf<String>()
        for ((a, b) in parts.zip(segs)) when (a) {
            "#" -> if (b.isNotEmpty() && b.length < 10 && b.all(Char::isDigit)) out += b else return null
            "*" -> if (b.isNotEmpty()) out += b else return null
            else -> if (a != b) return null
        }
        return out
    }

    fun handle(ex: HttpExchange) {
        val out: Any = try {
            val segs = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val q = form(ex.requestURI.rawQuery)
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8).trim()
            val body = when {
                text.startsWith("{") -> JSONObject(text)
                text.contains('=') -> JSONObject().apply { form(text).forEach { (k, v) -> put(k, v) } }
                else -> JSONObject()
            }
            var params: List<String> = emptyList()
            val r = routes.firstOrNull { it.method == ex.requestMethod && match(it.parts, segs)?.also { m -> params = m } != null }
                ?: if (routes.any { match(it.parts, segs) != null }) throw ApiErr(405, "method_not_allowed", "Method not allowed") else notFound("This endpoint")
            val call = Call(db, q, body, params, ex)
            synchronized(db) { if (!r.open) call.user; r.h(call) }
        } catch (e: ApiErr) {
            errorReply(e.status, e.code, e.message ?: "")
        } catch (e: JSONException) {
            errorReply(400, "bad_request", "Bad request: ${e.message}")
        } catch (e: NumberFormatException) {
            errorReply(400, "bad_request", "Bad request: ${e.message}")
        } catch (e: Exception) {
            e.printStackTrace()
            errorReply(500, "server_error", "Something went wrong")
        }
        try { send(ex, out) } catch (_: java.io.IOException) { } finally { ex.close() }
    }

    private fun errorReply(status: Int, code: String, msg: String) = Reply(status, obj("error" to msg, "message" to msg, "code" to code))

    private fun send(ex: HttpExchange, out: Any) {
        val h = ex.responseHeaders
        when (out) {
            is Redirect -> { h.add("Location", out.location); ex.sendResponseHeaders(302, -1) }
            is Sse -> {
                h.add("Content-Type", "text/event-stream; charset=utf-8"); h.add("Cache-Control", "no-cache")
                ex.sendResponseHeaders(200, 0)
                for ((name, data) in out.events) {
                    ex.responseBody.write("event: $name\ndata: $data\n\n".toByteArray()); ex.responseBody.flush()
                }
            }
            else -> {
                val (status, type, text) = when (out) {
                    is Reply -> Triple(out.status, "application/json; charset=utf-8", out.body.toString())
                    is Html -> Triple(200, "text/html; charset=utf-8", out.text)
                    is JSONObject -> Triple(200, "application/json; charset=utf-8", out.toString())
                    else -> Triple(200, "application/json; charset=utf-8", "{}")
                }
                val bytes = text.toByteArray()
                h.add("Content-Type", type); ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
        }
    }
}

fun form(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    val k = it.substringBefore('='); URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
}

// ---- org.json helpers (only the subset shared by Android's org.json and org.json:json) ----
/** Missing, JSON null and "" all read as null. */
fun JSONObject.s(k: String): String? = if (isNull(k)) null else optString(k).takeIf { it.isNotEmpty() }
fun JSONObject.i(k: String): Int? = if (isNull(k)) null else optInt(k)
fun JSONObject.l(k: String): Long? = if (isNull(k)) null else optLong(k)
val JSONObject.id: Int get() = getInt("id")
/** Puts the value, or removes the key when it is null. */
fun JSONObject.set(k: String, v: Any?): JSONObject { if (v == null) remove(k) else put(k, v); return this }
/** An object of the pairs; null values are left out, so parsers read them as absent. */
fun obj(vararg kv: Pair<String, Any?>): JSONObject = JSONObject().apply { kv.forEach { (k, v) -> set(k, v) } }
fun arr(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it) } }
fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
fun JSONArray?.ints(): List<Int> = if (this == null) emptyList() else (0 until length()).map { getInt(it) }
fun JSONArray?.strs(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }
fun JSONObject.keyList(): List<String> = keys().asSequence().toList()
fun copy(o: JSONObject) = JSONObject(o.toString())
