package com.talvevia.app.data

import org.json.JSONObject

/** Server-provided WhatsApp message options for a lead. */
data class WhatsAppOptions(
    val purposes: List<Pair<String, String>>,   // key to label
    val suggested: String?,
    val why: String?,
    val lang: String,                            // en | hinglish | hi
    val hasBrief: Boolean,
) {
    companion object {
        /**
         * The only accepted lang values; any other or missing lang falls back to "hinglish".
         */
        val LANGS =
            setOf("en", "hinglish", "hi")

        fun from(o: JSONObject): WhatsAppOptions {
            // Entries with a blank key or label are dropped first, so a suggestion naming a
            // dropped purpose becomes null.
            val purposes = o.optJSONArray("purposes").objects { Pair(it.optString("key"), it.optString("label")) }
                .filter { it.first.isNotBlank() && it.second.isNotBlank() }
            return WhatsAppOptions(
                purposes = purposes,
                // Only keep a suggestion that matches one of the listed purpose keys.
                suggested = o.str("suggested")?.takeIf { s -> purposes.any { it.first == s } },
                why = o.str("why"),
                lang = o.str("lang")?.takeIf { it in LANGS } ?: "hinglish",
                hasBrief = o.optBoolean("has_brief"),
            )
        }
    }
}
