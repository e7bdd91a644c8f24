package com.talvevia.app.data

/** One sheet column: its index, header and some sample values. */
data class SheetColumn(val index: Int, val header: String, val samples: List<String>)
