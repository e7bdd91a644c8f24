/*
 * Holds the optional project brief, checks its length and link fields, and converts it to and from
 * JSON with snake_case keys; missing keys are read as empty strings.
 */
package com.talvevia.app.data

import org.json.JSONObject

/**
 * Project context brief. All fields optional; empty = not set.
 */
data class ProjectBrief(
    val brief: String = "",
    val priceRange: String = "",
    val location: String = "",
    val mapUrl: String = "",
    val brochureUrl: String = "",
    val offer: String = "",
) {
    /**
     * Uses isBlank, so a field of only spaces counts as not set.
     */
    val isEmpty: Boolean get() =
        listOf(brief, priceRange, location, mapUrl, brochureUrl, offer).all { it.isBlank() }

    /** Client-side validation. null = OK. */
    val error: String? get() = when {
        // Rules are checked in this order and only the first failure's message is returned; the
        // length is of the untrimmed text.
        brief.length > MAX_BRIEF -> "About the project: at most $MAX_BRIEF characters"
        !isLink(mapUrl)          -> "The map link should start with https://"
        !isLink(brochureUrl)     -> "The brochure link should start with https://"
        else -> null
    }

    fun trimmed() = ProjectBrief(
        brief.trim(), priceRange.trim(), location.trim(),
        mapUrl.trim(), brochureUrl.trim(), offer.trim(),
    )

    fun toJson() = JSONObject()
        .put("brief", brief)
        .put("price_range", priceRange)
        .put("location", location)
        .put("map_url", mapUrl)
        .put("brochure_url", brochureUrl)
        .put("offer", offer)

    companion object {
        const val MAX_BRIEF = 1500

        fun isLink(v: String): Boolean =
            v.isBlank() || Regex("^https://\\S+$", RegexOption.IGNORE_CASE).matches(v.trim())

        fun from(o: JSONObject) = ProjectBrief(
            brief = o.optString("brief"),
            priceRange = o.optString("price_range"),
            location = o.optString("location"),
            mapUrl = o.optString("map_url"),
            brochureUrl = o.optString("brochure_url"),
            offer = o.optString("offer"),
        )
    }
}
