/*
 * Turns a project brief into a one-line summary.
 */
package com.talvevia.app.data

object BriefText {
    /**
     * Joins the non-blank price range, offer and location with " · "; if all are blank, it uses
     * the brief's first non-blank line, then "Links added".
     */
    fun summary(b: ProjectBrief) = when {
        b.isEmpty -> "Not set yet · TalveVia AI uses it in WhatsApp drafts"
        else -> listOf(b.priceRange, b.offer, b.location)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .takeIf { it.isNotEmpty() }
            ?.joinToString(" · ")
            ?: b.brief.lineSequence()
                .map { it.trim() }
                .firstOrNull { it.isNotEmpty() }
            ?: "Links added"
    }
}
