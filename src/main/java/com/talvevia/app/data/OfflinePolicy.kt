package com.talvevia.app.data

import org.json.JSONObject

/**
 * Offline cache rules: which GET responses may be persisted (see [KEEP]),
 * how their entry keys are normalized, and which user/workspace scope
 * they belong to.
 */
object OfflinePolicy {

    /** Maximum number of persisted entries. */
    const val MAX_ENTRIES = 400

    /** Age after which a persisted entry is dropped (30 days). */
    const val MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000

    /** The persistence whitelist of GET request paths. */
    private val KEEP: List<Regex> = listOf(
        Regex("^/api/me$"),
        Regex("^/api/projects$"),
        Regex("^/api/stats(\\?project=\\d+)?$"),
        Regex("^/api/leads\\?limit=50&offset=0(&[^#]*)?$"),
        Regex("^/api/leads/\\d+$"),
        Regex("^/api/today\\?utc_offset=-?\\d+$"),
        Regex("^/api/reminders$"),
    )

    /**
     * Full path and query must match exactly, so parameter order matters: leads are kept only when
     * the query starts with limit=50&offset=0.
     */
    fun keeps(method: String, path: String): Boolean =
        method == "GET" && KEEP.any { it.matches(path) }

    /** Normalizes an entry key: `/api/today` keeps one entry regardless of offset. */
    fun keyOf(path: String): String =
        if (path.startsWith("/api/today?")) "/api/today" else path

    /**
     * Derives the cache scope from the `user` and `workspace` ids of an
     * envelope that carries both.
     * `null` when either id is missing or not positive.
     */
    fun scopeOf(json: JSONObject): String? {
        // optInt yields 0 for a missing or non-numeric id, which the positive check rejects. For
        // example, user 7 and workspace 3 give "u7w3".
        val user = json.optJSONObject("user")?.optInt("id", 0) ?: 0
        val ws = json.optJSONObject("workspace")?.optInt("id", 0) ?: 0
        return if (user > 0 && ws > 0) "u${user}w$ws" else null
    }
}
