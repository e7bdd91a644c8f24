package com.talvevia.app.data

/** One way leads come in. */
data class SourceKind(
    val key: String,
    /** Full name, e.g. "Google Ads". */
    val name: String,
    /** What happens, in plain words. */
    val blurb: String,
    /** Short mark for the tile, letters or a symbol. */
    val badge: String,
    /** Tile colour, 0xAARRGGBB. */
    val color: Long,
    /** Group key: ads, web, portals, sheets. */
    val group: String,
)
