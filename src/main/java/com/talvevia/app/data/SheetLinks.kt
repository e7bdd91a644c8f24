package com.talvevia.app.data

/**
 * Turns whatever a user pastes for their Google Sheet into the spreadsheet ID we work with.
 * The input is either a Google Sheets URL or a bare spreadsheet ID, so both forms
 * (and the "/spreadsheets/u/0/d/<id>/" variant) have to be understood. Returns null
 * when nothing recognisable was given.
 */
object SheetLinks {
    // Accept any plausible ID length rather than one exact length.
    private val URL_ID = Regex("""/spreadsheets/(?:u/\d+/)?d/([A-Za-z0-9_-]{15,})""")
    /**
     * A bare ID must be the whole trimmed input, 25 to 60 characters.
     */
    private val BARE_ID = Regex("""^[A-Za-z0-9_-]{25,60}$""")

    fun extractId(text: String): String? {
        val input = text.trim()
        // A link is checked first, so any text containing a sheet URL yields that URL's ID.
        URL_ID.find(input)?.let { return it.groupValues[1] }
        return if (BARE_ID.matches(input)) input else null
    }
}
