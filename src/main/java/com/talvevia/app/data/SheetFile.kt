package com.talvevia.app.data

/** A spreadsheet the linked Google account can see: its id and its name. */
data class SheetFile(val id: String, val name: String)
