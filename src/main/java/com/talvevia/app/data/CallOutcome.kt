package com.talvevia.app.data

/**
 * What happened on a call, with the key it is stored under and the label it is shown with.
 */
enum class CallOutcome(val key: String, val label: String) {
    Connected("connected", "Connected"),
    NoAnswer("no_answer", "No answer"),
    Busy("busy", "Busy"),
    WrongNumber("wrong_number", "Wrong number"),
    NotInterested("not_interested", "Not interested"),
    Missed("missed", "Missed"),

    /**
     * WhatsApp is stored as an outcome but left out of AFTER_CALL, as is Missed.
     */
    WhatsApp("whatsapp", "WhatsApp");

    companion object {
        /** The outcomes offered after a call. */
        val AFTER_CALL = listOf(Connected, NoAnswer, Busy, WrongNumber, NotInterested)
    }
}
