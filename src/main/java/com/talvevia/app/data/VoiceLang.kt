package com.talvevia.app.data

/** Language of the reminder voice; [tag] is its BCP-47 tag for text-to-speech. */
enum class VoiceLang(val tag: String) {
    English("en-IN"),
    Hindi("hi-IN"),
    Hinglish("hi-IN"),
}
