package com.talvevia.app.data

import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * The offline copy of the signed-in worker's own data. An answer is sealed with [sealer] and
 * written to disk, keyed by its scope and the endpoint key ([OfflinePolicy.keyOf], the normalized
 * path), and read back when the server can't be reached.
 *
 * Every entry carries its scope and key, so one account only ever sees its OWN cache: an entry
 * that fails to open, whose stored scope or key is another's, or that is older than 30 days is
 * deleted instead of returned.
 */
class OfflineStore(
    private val dir: File,
    private val sealer: Sealer,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * savedAt is the epoch-millisecond time from now() when the entry was written.
     */
    data class Entry(val body: String, val savedAt: Long)

    /** Who the cache below belongs to — null before the first authenticated call. */
    @Volatile var scope: String? = null

    /** Remember [body] as the answer for [path]. No-op before [scope] is known — this store
     *  never invents an identity to file under. */
    @Synchronized
    fun put(path: String, body: String) {
        // Scope is read once into s, so the file name and the scope sealed inside always agree
        // even if scope changes meanwhile.
        val s = scope ?: return
        val key = OfflinePolicy.keyOf(path)
        write(fileFor(s, key), s, key, body)
        prune()
    }

    /** The saved answer for [path], or null when there isn't one. */
    @Synchronized
    fun get(path: String): Entry? {
        val s = scope ?: return null
        val key = OfflinePolicy.keyOf(path)
        return read(fileFor(s, key), s, key)
    }

    /** Pin the identity under a FIXED file name, independent of the session, so a cold start
     *  knows whose cache to read from. */
    @Synchronized
    fun putAccount(body: String, scope: String) {
        this.scope = scope
        // Filed under the fixed ACCOUNT_KEY instead of a scope, so it can be read on a cold start
        // before any scope is known.
        write(File(dir, ACCOUNT_FILE), "", ACCOUNT_KEY, JSONObject().put("scope", scope).put("body", body).toString())
    }

    @Synchronized
    fun hasAccount(): Boolean = File(dir, ACCOUNT_FILE).exists()

    /** The pinned identity, adopting its scope — or null when none was saved (or the file no
     *  longer opens under this key). */
    fun account(): Entry? {
        val e = read(File(dir, ACCOUNT_FILE), "", ACCOUNT_KEY) ?: return null
        val o = runCatching { JSONObject(e.body) }.getOrNull() ?: return null
        // A blank stored scope returns null instead of being adopted.
        val s = o.optString("scope").ifBlank { return null }
        scope = s
        return Entry(body = o.optString("body"), savedAt = e.savedAt)
    }

    /** Sign out on this device: the cache goes with the account. */
    @Synchronized
    fun clear() {
        scope = null
        // This also deletes the account file, so hasAccount() is false until the next putAccount.
        dir.listFiles()?.forEach { it.delete() }
    }

    fun count(): Int = dir.listFiles()?.count { it.isFile } ?: 0

    // ── storage ─────────────────────────────────────────────────────────────────

    private fun fileFor(scope: String, key: String): File {
        // The file name is the first 40 hex chars of SHA-256 over "scope|key", so each scope and
        // key pair maps to one file that a later put overwrites, and the name shows neither value.
        val id = sha256("$scope|$key").take(40)
        return File(dir, id)
    }

    private fun write(f: File, scope: String, key: String, body: String) {
        dir.mkdirs()
        val plain = JSONObject()
            .put("s", scope)
            .put("k", key)
            .put("t", now())
            .put("b", body)
            .toString().toByteArray(Charsets.UTF_8)
        // Write-then-rename: a crash mid-write must not leave a half file that opens as garbage.
        val tmp = File(dir, f.name + ".tmp")
        tmp.writeBytes(sealer.seal(plain))
        if (!tmp.renameTo(f)) { // renameTo can fail onto an existing file on some filesystems
            f.delete()
            tmp.renameTo(f)
        }
    }

    private fun read(f: File, scope: String, key: String): Entry? {
        if (!f.isFile) return null
        val obj = runCatching { sealer.open(f.readBytes()) }
            .getOrNull()
            ?.let { runCatching { JSONObject(String(it, Charsets.UTF_8)) }.getOrNull() }
        // An entry that will not open, or whose stored scope or key is another's, is refused and
        // deleted: either way there is no honest answer here.
        if (obj == null || obj.optString("s") != scope || obj.optString("k") != key) {
            f.delete()
            return null
        }
        // 2,592,000,000 ms = 30 days × 86,400,000 ms. An entry saved earlier than that is deleted
        // on read.
        if (now() - obj.optLong("t") > OfflinePolicy.MAX_AGE_MS) {
            f.delete() // a month of being offline is a stale dashboard, not a cached one
            return null
        }
        return Entry(body = obj.optString("b"), savedAt = obj.optLong("t"))
    }

    /** Cheap, bounded growth: keep the 400 newest files. */
    private fun prune() {
        // The account file and in-flight .tmp files are never counted or deleted here, so pruning
        // cannot drop the pinned identity.
        val files = dir.listFiles()?.filter { it.isFile && it.name != ACCOUNT_FILE && !it.name.endsWith(".tmp") } ?: return
        if (files.size <= OfflinePolicy.MAX_ENTRIES) return
        // Oldest modification time first. For example, 403 entries means the 3 oldest are deleted.
        files.sortedBy { it.lastModified() }.take(files.size - OfflinePolicy.MAX_ENTRIES).forEach { it.delete() }
    }

    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    companion object {
        private const val ACCOUNT_FILE = "account"

        private const val ACCOUNT_KEY = "account"
    }
}
