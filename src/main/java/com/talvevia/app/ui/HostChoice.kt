package com.talvevia.app.ui

/** A host option with its id and display name. */
data class HostChoice(val id: Int, val name: String)
