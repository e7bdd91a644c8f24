/*
 * Holds the fixed catalogue of lead source kinds and their display groups, with lookups and setup
 * copy built on top of it. Every lookup goes through of(), so shortName and summary also work for
 * unknown keys. steps picks per-kind instructions, and three portals share one template in
 * stepsPortal. Nothing here changes after load.
 */
package com.talvevia.app.data

/**
 * Every place a lead can come from. Kinds not listed here still read sensibly.
 */
object SourceCatalog {
    /**
     * These hold the same strings as the facebook and sheets keys in all, and isLinkSource
     * compares against the literals. Changing one without the others makes them disagree.
     */
    const val FACEBOOK = "facebook"
    const val SHEETS = "sheets"

    /** Source groups as (key, title, description), in display order. */
    val groups: List<Triple<String, String, String>> = listOf(
        Triple("ads", "Ads & social", "Leads from your ad forms, the moment someone submits."),
        Triple("web", "Your website & tools", "Your own site, landing pages, and any app that can send a webhook."),
        Triple("portals", "Marketplaces & property portals", "Enquiries from the portals you list on."),
        Triple("sheets", "Spreadsheets", "Any Google Sheet your forms or team fill."),
    )

    /**
     * Keys should be unique, because of() returns the first match and a later duplicate would
     * never be found. Each group value should be one of the keys in groups.
     */
    val all: List<SourceKind> = listOf(
        SourceKind("facebook", "Facebook & Instagram", "Lead Ads instant forms, in real time.", "f", 0xFF1877F2, "ads"),
        SourceKind("google_ads", "Google Ads", "Lead forms on Search, YouTube and Discovery.", "G", 0xFF1A73E8, "ads"),
        SourceKind("website", "Website form", "A ready form: share its link, or put it on your site.", "</>", 0xFF0B0B0C, "web"),
        SourceKind("webhook", "Webhook / Zapier / Pabbly", "Connect any app or your own code.", "{ }", 0xFF7C3AED, "web"),
        SourceKind("indiamart", "IndiaMART", "Buyer enquiries from your IndiaMART listings.", "IM", 0xFF2E3192, "portals"),
        SourceKind("justdial", "JustDial", "Enquiries from your JustDial listing.", "JD", 0xFFFF6F00, "portals"),
        SourceKind("99acres", "99acres", "Property enquiries from 99acres.", "99", 0xFF0A4FA3, "portals"),
        SourceKind("magicbricks", "MagicBricks", "Property enquiries from MagicBricks.", "MB", 0xFFD8232A, "portals"),
        SourceKind("housing", "Housing.com", "Property enquiries from Housing.com.", "H", 0xFF6C3AB8, "portals"),
        SourceKind("sheets", "Google Sheets", "New rows become leads within seconds.", "S", 0xFF0F9D58, "sheets"),
    )

    /**
     * This is a linear search over all. An unknown key such as "olx" gets a made-up kind: name
     * "Olx", an empty blurb, a "•" badge, grey colour and the "web" group. An empty key gets an
     * empty name.
     */
    fun of(key: String): SourceKind = all.firstOrNull { it.key == key }
        // Fall back gracefully for kinds the catalog does not know.
        ?: SourceKind(key, key.replaceFirstChar { it.uppercase() }, "", "•", 0xFF475467, "web")

    /** Sources configured by pasting a link, as opposed to Facebook and Sheets. */
    fun isLinkSource(key: String): Boolean = key != "facebook" && key != "sheets"

    /** The platform's own name to show in status copy, e.g. "IndiaMART". */
    fun shortName(key: String): String = of(key).name.substringBefore(" / ")

    /** Short summary of the sources that have leads, or null when none do. */
    fun summary(list: List<SourceCount>): String? {
        // Sources with a count of zero or less are dropped. Names are cut at " / ", so "Webhook /
        // Zapier / Pabbly" becomes "Webhook". Repeated kinds in the input are not merged.
        val names = list.filter { it.count > 0 }.map { shortName(it.kind) }
        // With no names left the result is null, so callers can leave the line out.
        return when {
            names.isEmpty() -> null
            // At most two names are shown. For example, five sources with leads A to E give "A, B
            // +3", and three give "A, B +1".
            names.size > 2 -> "${names.take(2).joinToString(", ")} +${names.size - 2}"
            else -> names.joinToString(", ")
        }
    }

    /** Per-source setup, written for the person wiring it up. */
    fun steps(kind: String, projectName: String?): List<String> {
        // A pipeline named Sales becomes "Sales" in quotes. A null name becomes "the project". An
        // empty name yields an empty pair of quotes.
        val pipeline = projectName?.let { "\"$it\"" } ?: "the project"
        // Kinds with no branch here get an empty list, including facebook, sheets and any unknown
        // key.
        return when (kind) {
            "google_ads" -> listOf(
                "In Google Ads, open the campaign's lead form → \"Lead delivery options\" → \"Webhook integration\".",
                "Paste the link as the Webhook URL and the key as the Key.",
                "Press \"Send test data\": a test lead appears in $pipeline. Real leads follow automatically.",
            )
            "indiamart" -> listOf(
                "In IndiaMART Seller panel → Lead Manager → Settings, open \"CRM integration\" (Push API). If you can't see it, ask IndiaMART support to enable the Push API.",
                "Paste the link above as the push URL and save.",
                "New buyer enquiries arrive in $pipeline with the product, company and message.",
            )
            "justdial" -> listOf(
                "Ask your JustDial account manager to enable the \"Lead API\" for your listing.",
                "Give them the link above as the URL to send leads to.",
                "New enquiries arrive in $pipeline with the category and area.",
            )
            "99acres" -> stepsPortal(pipeline, "99acres")
            "housing" -> stepsPortal(pipeline, "Housing.com")
            "webhook" -> listOf(
                "Zapier: add the action \"Webhooks by Zapier → POST\", paste the link, Payload type JSON. Pabbly / Make: \"HTTP request\", method POST.",
                "Send the fields name, phone, email, city and message (any other fields are kept as details on the lead).",
                "Send an \"id\" too if the app has one: the same lead sent twice is then saved once.",
            )
            "website" -> listOf(
                "Share the form link anywhere: WhatsApp, Instagram bio, an SMS, or a QR code on a brochure.",
                "Or put the form on your website (your web developer can use the embed code in the web app).",
                "Every submission lands in $pipeline instantly, assigned and announced like any new lead. Bots are filtered out.",
            )
            "magicbricks" -> stepsPortal(pipeline, "MagicBricks")
            else -> emptyList()
        }
    }

    /**
     * Shared wording for portals that have no custom steps: 99acres, housing and magicbricks. The
     * label is the portal's display name, put into the first two sentences.
     */
    private fun stepsPortal(pipeline: String, label: String) = listOf(
        "Ask your $label account manager (or $label support) to send your leads to a CRM by \"lead push\" / \"CRM integration\".",
        "Give them the link above. It is secret: it only adds leads, nothing can be read through it.",
        "Once they switch it on, every new enquiry appears in $pipeline within seconds, with all the details they send.",
    )
}
