/*
 * A labelled count with an optional colour string, null when unset.
 */
package com.talvevia.app.data

data class Highlight(val label: String, val count: Int, val color: String? = null)
