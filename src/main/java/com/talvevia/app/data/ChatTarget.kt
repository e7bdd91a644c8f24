package com.talvevia.app.data

/** The WhatsApp chat the helper reports open: a number, or a saved contact's name. */
sealed class ChatTarget {
    /** Stable id of the chat, for the lookup cache and the hidden-chat list. */
    abstract val key: String

    data class Number(val phone: String) : ChatTarget() {
        override val key get() = "n:${phone.filter { it.isDigit() }.takeLast(10)}"
    }

    data class Name(val name: String) : ChatTarget() {
        override val key get() = "c:${name.trim().lowercase()}"
    }
}
