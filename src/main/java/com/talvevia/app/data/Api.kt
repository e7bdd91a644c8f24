package com.talvevia.app.data

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client for the server's JSON API. Throws [ApiException] on errors, read from the server's
 * `{ error, message, code }` answer.
 */
class Api(
    private val tokenProvider: () -> String?,
    private val baseUrl: String = "https://api.example",
) {

    /**
     * The token is read from prefs on every request, so a later login applies without a new
     * client.
     */
    constructor(prefs: Prefs) : this({ prefs.token })

    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .build()

    private val json = "application/json; charset=utf-8".toMediaType()

    private val streamClient: OkHttpClient =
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

    private val quickClient: OkHttpClient =
        client.newBuilder().callTimeout(QUICK_START_SECONDS, TimeUnit.SECONDS).build()

    /**
     * The next call tries the network even inside the quiet period.
     */
    fun tryNetworkAgain() {
        unreachableUntil = 0L
    }

    private fun request(method: String, path: String, body: JSONObject?): Request {
        val mediaType = if (method == "POST" || method == "PATCH" || method == "PUT") json else null
        val rawBody = body?.toString()
        val requestBody: RequestBody? =
            when {
                rawBody != null -> rawBody.toRequestBody(json)
                // OkHttp rejects POST, PATCH and PUT without a body, so these send an empty JSON
                // object when none is given.
                mediaType != null -> "{}".toRequestBody(json)
                else -> null
            }
        // Trimming avoids a double slash, since paths start with "/".
        val builder = Request.Builder().url(baseUrl.trimEnd('/') + path).method(method, requestBody)
        tokenProvider()?.let { builder.header("Authorization", "Bearer $it") }
        return builder.build()
    }

    private fun errorOf(code: Int, text: String): ApiException {
        val obj = runCatching { JSONObject(text) }.getOrNull()
        // "error" wins over "message"; with neither, a 502 reads "Something went wrong (502)".
        val msg = obj?.str("error") ?: obj?.str("message") ?: "Something went wrong ($code)"
        return ApiException(msg, code, obj?.str("code"))
    }

    private suspend fun call(method: String, path: String, body: JSONObject? = null, http: OkHttpClient = client): JSONObject =
        withContext(Dispatchers.IO) {
            val request = request(method, path, body)
            val store = offline
            // Only when an offline store is attached and OfflinePolicy keeps this method and path
            // can an answer come from the saved copy; all other calls always go to the network.
            val keeps = store != null && OfflinePolicy.keeps(method, path)

            // Known unreachable recently: answer from the copy without paying for another wait.
            if (keeps && System.currentTimeMillis() < unreachableUntil) {
                savedCopy(store!!, path)?.let { (obj, savedAt) ->
                    onNetwork?.invoke(savedAt)
                    return@withContext obj
                }
            }

            try {
                val text =
                    http.newCall(request).execute().use { response ->
                        val raw = response.body?.string().orEmpty()
                        if (!response.isSuccessful) throw errorOf(response.code, raw)
                        // Fires only after a successful answer, before its body is parsed.
                        if (touchesReminders(method, path, body)) onRemindersChanged?.invoke()
                        // A successful answer that is not JSON comes back as an empty object.
                        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: JSONObject()
                        // Failures while saving the copy are swallowed, so a successful answer is
                        // still returned.
                        store?.runCatching {
                            // Any answer carrying an account scope refreshes the saved account,
                            // even on paths that are not otherwise kept.
                            OfflinePolicy.scopeOf(obj)?.let { putAccount(raw, it) }
                            // The account is kept through putAccount, not by path.
                            if (keeps && path != "/api/me") put(path, raw)
                        }
                        obj
                    }
                // A success ends the quiet period at once.
                unreachableUntil = 0L
                onNetwork?.invoke(null)
                return@withContext text
            } catch (e: IOException) {
                // Any I/O failure makes the next 20 s answer from the saved copy without trying
                // the network: a failure at t sends kept calls made before t + 20000 straight to
                // the copy.
                unreachableUntil = System.currentTimeMillis() + UNREACHABLE_QUIET_MS
                // Fall back to the saved copy, if there is one.
                val copy = if (keeps && store != null) savedCopy(store, path) else null
                // -1 reports that no copy exists.
                onNetwork?.invoke(copy?.second ?: -1L)
                copy?.first?.let { return@withContext it }
                // Code 0 because no HTTP status was received.
                throw ApiException(OFFLINE_MESSAGE, 0, OFFLINE_CODE)
            }
        }

    /** The saved answer and when it was saved, or `null` when there isn't one. */
    private fun savedCopy(store: OfflineStore, path: String): Pair<JSONObject, Long>? =
        runCatching {
            val saved = if (path == "/api/me") store.account() else store.get(path)
            saved?.let { JSONObject(it.body) to it.savedAt }
        }.getOrNull()

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    // ---- Auth ----

    suspend fun signup(name: String, email: String, password: String, industry: String = ""): AuthResult =
        AuthResult.from(
            call("POST", "/api/auth/signup", JSONObject().put("name", name).put("email", email).put("password", password).apply { if (industry.isNotBlank()) put("industry", industry) }),
        )

    suspend fun login(email: String, password: String): AuthResult =
        AuthResult.from(call("POST", "/api/auth/login", JSONObject().put("email", email).put("password", password)))

    suspend fun twoFactor(challenge: String, code: String): AuthResult =
        AuthResult.from(call("POST", "/api/auth/2fa", JSONObject().put("challenge", challenge).put("code", code)))

    /**
     * Starts a password reset.
     *
     * The two numbers are the server's `resend_after` and `expires_in`, defaulting to 30 and 900
     * when the answer leaves them out.
     */
    suspend fun forgotPassword(email: String): CodeSent {
        val data = call("POST", "/api/auth/forgot", JSONObject().put("email", email))
        return CodeSent(data.optInt("resend_after", 30), data.optInt("expires_in", 900))
    }

    companion object {
        /** Reported when the server can't be reached and there is no saved copy to show instead. */
        const val OFFLINE_CODE = "offline"
        const val OFFLINE_MESSAGE = "No internet connection"

        /** Call deadline, in seconds, for the quick client; far shorter than the general timeouts. */
        const val QUICK_START_SECONDS = 6L
        const val UNREACHABLE_QUIET_MS = 20_000L

        /** Called after a successful request that changes reminders, see [touchesReminders]. */
        @Volatile
        var onRemindersChanged: (() -> Unit)? = null

        fun touchesReminders(method: String, path: String, body: JSONObject?): Boolean =
            method != "GET" && (path.contains("/reminders") || body?.has("remind_at") == true)
    }
}
