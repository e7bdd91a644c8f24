/*
 * Immutable message value made of text, MessageKind and a pill flag, compared by value.
 */
package com.talvevia.app.ui

import com.talvevia.app.data.MessageKind

data class Shown(
    val text: String,
    val kind: MessageKind,
    val pill: Boolean
)
