package com.talvevia.app.data

/** Display helpers and import choices. */
object MetaLogic {

    const val DEFAULT_IMPORT_DAYS = 30

    /** Import window choices (days → label). */
    val IMPORT_CHOICES: List<Pair<Int, String>> = listOf(
        0 to "Only new",
        7 to "7 days",
        30 to "30 days",
        90 to "90 days",
    )

    /** One-line status under an account: either the error or who/how it's connected. */
    fun accountLine(a: MetaAccount): String =
        a.lastError ?: if (a.connected) "Connected as ${a.name}" else "${a.name}: connect again to renew access"

    /** One-line status under a form: its error, or leads received and freshness. */
    fun formLine(f: MetaForm, nowSec: Long = System.currentTimeMillis() / 1000): String {
        // An error replaces the whole line, so a paused form with an error shows only the error.
        f.lastError?.let { return it }
        // Singular only for exactly 1; zero reads "0 leads".
        val leads = "${f.leadCount} lead${if (f.leadCount == 1) "" else "s"}"
        val last = f.lastLeadAt?.let { " · last ${timeAgo(it, nowSec)}" } ?: " · none yet"
        val paused = if (f.active) "" else "Paused · "
        val page = f.pageName?.let { "$it · " } ?: ""
        // A paused form on page Shop with 1 lead and no leads yet: "Paused · Shop · 1 lead · none
        // yet".
        return "$paused$page$leads$last"
    }
}
