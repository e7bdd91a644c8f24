/*
 * Builds every sentence the follow-up voice agent speaks, choosing wording for each VoiceLang
 * through an exhaustive when over Hindi, Hinglish and English. Most builders stand alone. greeting
 * formats the reminder time through time, number spells digits through digits and falls back to
 * noPhone, and details and aiPrompt read fields of a LocalReminder. speakable flattens markdown in
 * a reply before it is spoken. No state is kept between calls, and only time and greeting take a
 * time zone, which defaults to the system zone.
 */
package com.talvevia.app.data

import java.time.Instant
import java.time.ZoneId
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Pure text builders for the follow-up voice agent, in English, Hindi and
 * Hinglish. Everything here is deterministic and dependency-free.
 */
object VoiceScript {

    /**
     * Renders an epoch-second timestamp in the given zone as a spoken clock time. Hindi uses a
     * day-period word and a 12-hour number, while English and Hinglish use AM/PM, so 14:05 gives
     * "2:05 PM" and, in Hindi, the afternoon word with "2 बजकर 5 मिनट".
     */
    fun time(epochSec: Long, lang: VoiceLang, zone: ZoneId = ZoneId.systemDefault()): String {
        val z = Instant.ofEpochSecond(epochSec).atZone(zone)
        val h = z.hour
        val m = z.minute
        if (lang == VoiceLang.Hindi) {
            // Periods follow the 24-hour hour: 4 to 11 is morning, 12 to 15 afternoon, 16 to 19
            // evening, and 0 to 3 and 20 to 23 night, so 02:00 is spoken as night.
            val period = when (h) {
                in 4..11 -> "सुबह"
                in 12..15 -> "दोपहर"
                in 16..19 -> "शाम"
                else -> "रात"
            }
            // Hours 0 and 12 map to 12, so midnight and noon are never read as zero. The period
            // word, not AM/PM, tells which half of the day is meant.
            val h12 = (h % 12).let { if (it == 0) 12 else it }
            // Whole hours drop the minute phrase. Hindi minutes are not zero-padded, so 9:05 is
            // read with "5 मिनट".
            return if (m == 0) "$period $h12 बजे" else "$period $h12 बजकर $m मिनट"
        }
        val h12 = (h % 12).let { if (it == 0) 12 else it }
        // Hours 0 to 11 are AM and 12 to 23 are PM, so 00:30 gives "12:30 AM" and 12:00 gives "12
        // PM".
        val sfx = if (h < 12) "AM" else "PM"
        return if (m == 0) "$h12 $sfx" else "$h12:${m.toString().padStart(2, '0')} $sfx"
    }

    /** The opening utterance for a reminder. */
    fun greeting(firstName: String, reminder: LocalReminder, lang: VoiceLang, zone: ZoneId = ZoneId.systemDefault()): String {
        val t = time(reminder.at, lang, zone)
        // Trims whitespace and any trailing full stops or dandas so the template's own punctuation
        // is not doubled. A text made only of such marks becomes empty and takes the no-text
        // wording.
        val text = reminder.text.trim().trimEnd('.', '।')
        return when (lang) {
            VoiceLang.Hindi ->
                if (text.isEmpty()) "नमस्ते $firstName। $t ${reminder.leadName} से बात करने का समय है।"
                else "नमस्ते $firstName। आपने $t का रिमाइंडर लगाया था: $text, ${reminder.leadName} के साथ।"
            VoiceLang.Hinglish ->
                if (text.isEmpty()) "Hello $firstName, $t ${reminder.leadName} को follow up करने का time है।"
                else "Hello $firstName, आपने $t का reminder set किया था: $text, ${reminder.leadName} के साथ।"
            VoiceLang.English ->
                if (text.isEmpty()) "Hello $firstName. It's time to follow up with ${reminder.leadName}, as you planned for $t."
                else "Hello $firstName. You set a reminder for $t: $text, with ${reminder.leadName}."
        }
    }

    /** Tells the user which commands the agent understands. */
    fun hint(lang: VoiceLang): String = when (lang) {
        VoiceLang.Hindi -> "कहिए कॉल करो, बाद में याद दिलाओ, हो गया, या कुछ भी पूछिए।"
        VoiceLang.Hinglish -> "बोलिए call करो, snooze करो, done, या कुछ भी पूछिए।"
        VoiceLang.English -> "Say call, snooze, or done, or ask me anything."
    }

    fun snoozed(minutes: Int, lang: VoiceLang): String {
        // A snooze of exactly 1440 minutes is spoken as tomorrow at this time rather than as 24
        // hours.
        if (minutes == 1440) return when (lang) {
            VoiceLang.Hindi -> "ठीक है, कल इसी समय फिर याद दिलाऊँगा।"
            VoiceLang.Hinglish -> "ठीक है, कल इसी time पर फिर remind करूँगा।"
            VoiceLang.English -> "Okay, I'll remind you tomorrow at this time."
        }
        // Whole-hour amounts are said in hours and anything else in total minutes: 120 gives "2
        // hours", 60 gives "1 hour", and 90 gives "90 minutes" rather than a mix of hours and
        // minutes.
        val hrs = minutes / 60
        val mins = minutes % 60
        val enAmount = when {
            mins == 0 -> "$hrs hour${if (hrs == 1) "" else "s"}"
            else -> "$minutes minutes"
        }
        val hiAmount = when {
            // Hindi and Hinglish share this phrase, and the Hindi hour word stays the same for one
            // hour or many.
            mins == 0 -> "$hrs घंटे"
            else -> "$minutes मिनट"
        }
        return when (lang) {
            VoiceLang.Hindi -> "ठीक है, $hiAmount बाद फिर याद दिलाऊँगा।"
            VoiceLang.Hinglish -> "ठीक है, $hiAmount बाद फिर remind करूँगा।"
            VoiceLang.English -> "Okay, I'll remind you again in $enAmount."
        }
    }

    fun done(lang: VoiceLang): String = when (lang) {
        VoiceLang.Hindi -> "ठीक है, पूरा कर दिया।"
        VoiceLang.Hinglish -> "Done mark कर दिया।"
        VoiceLang.English -> "Done. I've marked it complete."
    }

    fun calling(name: String, lang: VoiceLang): String = when (lang) {
        VoiceLang.Hindi -> "$name का नंबर खोल रहा हूँ, कॉल दबाइए।"
        VoiceLang.Hinglish -> "$name का number खोल रहा हूँ, call दबाइए।"
        VoiceLang.English -> "Opening $name's number. Tap call."
    }

    /**
     * Hindi and Hinglish share one Devanagari acknowledgement, and only English differs.
     */
    fun okay(lang: VoiceLang): String = if (lang == VoiceLang.English) "Okay." else "ठीक है।"

    fun thinking(lang: VoiceLang): String = when (lang) {
        VoiceLang.Hindi -> "एक पल, देखता हूँ।"
        VoiceLang.Hinglish -> "एक second, check करता हूँ।"
        VoiceLang.English -> "Let me check."
    }

    fun didntCatch(lang: VoiceLang): String = when (lang) {
        VoiceLang.Hindi -> "माफ़ कीजिए, मैं समझ नहीं पाया।"
        VoiceLang.Hinglish -> "Sorry, समझ नहीं आया।"
        VoiceLang.English -> "Sorry, I didn't catch that."
    }

    fun noVoiceInput(lang: VoiceLang): String = when (lang) {
        VoiceLang.Hindi -> "इस फ़ोन पर वॉइस इनपुट नहीं है। बटन इस्तेमाल कीजिए।"
        VoiceLang.Hinglish -> "इस phone पर voice input नहीं है। Buttons use कीजिए।"
        VoiceLang.English -> "Voice input isn't available on this phone. Use the buttons."
    }

    fun noPhone(name: String, lang: VoiceLang): String = when (lang) {
        VoiceLang.Hindi -> "$name का फ़ोन नंबर नहीं है।"
        VoiceLang.Hinglish -> "$name का phone number नहीं है।"
        VoiceLang.English -> "There's no phone number for $name."
    }

    fun whatsapp(lang: VoiceLang): String = when (lang) {
        VoiceLang.Hindi -> "व्हाट्सएप खोल रहा हूँ, कृपया फ़ोन अनलॉक कीजिए।"
        VoiceLang.Hinglish -> "WhatsApp खोल रहा हूँ, phone unlock कीजिए।"
        VoiceLang.English -> "Opening WhatsApp. Please unlock your phone."
    }

    /** Reads out the cached note text, or says there is none. */
    fun lastNote(note: String?, lang: VoiceLang): String {
        // Null, empty and whitespace-only notes all take the no-notes wording. Any other note is
        // spoken as stored, without trimming.
        if (note.isNullOrBlank()) return when (lang) {
            VoiceLang.Hindi -> "इस लीड पर अभी कोई नोट नहीं है।"
            VoiceLang.Hinglish -> "इस lead पर अभी कोई note नहीं है।"
            VoiceLang.English -> "There are no notes on this lead yet."
        }
        return when (lang) {
            VoiceLang.Hindi -> "आखिरी नोट: $note"
            VoiceLang.Hinglish -> "Last note है: $note"
            VoiceLang.English -> "The last note says: $note"
        }
    }

    /** Spell a phone number out digit by digit so TTS pronounces every digit. */
    fun digits(phone: String): String {
        // Keeps only digits, and at most the last ten, so extra leading digits such as a country
        // code are dropped.
        val digits = phone.filter { it.isDigit() }.takeLast(10)
        // Exactly ten digits are read as two groups of five with a comma for a pause, so
        // "9876543210" becomes "9 8 7 6 5, 4 3 2 1 0". Shorter runs are read as one
        // space-separated sequence.
        return if (digits.length == 10) {
            digits.substring(0, 5).toList().joinToString(" ") + ", " +
                digits.substring(5).toList().joinToString(" ")
        } else digits.toList().joinToString(" ")
    }

    /** Speaks the lead's number, or says there is none. */
    fun number(name: String, phone: String?, lang: VoiceLang): String {
        // A null or blank phone defers to noPhone. A phone with no digits still passes this check,
        // and digits then returns an empty string.
        if (phone.isNullOrBlank()) return noPhone(name, lang)
        return when (lang) {
            VoiceLang.Hindi -> "$name का नंबर है ${digits(phone)}।"
            VoiceLang.Hinglish -> "$name का number है ${digits(phone)}।"
            VoiceLang.English -> "$name's number is ${digits(phone)}."
        }
    }

    /** Only what the local record already knows. */
    fun details(r: LocalReminder, lang: VoiceLang): String {
        // Each language builds the same four optional parts in the same order, and listOfNotNull
        // drops absent fields. lastTalk is added as it is, except in English, where its " · "
        // separators become commas.
        val parts = when (lang) {
            VoiceLang.Hindi -> listOfNotNull(
                r.status?.let { "स्टेटस $it" },
                r.project?.let { "प्रोजेक्ट $it" },
                r.city?.let { "शहर $it" },
                r.lastTalk,
            )
            VoiceLang.Hinglish -> listOfNotNull(
                r.status?.let { "status $it" },
                r.project?.let { "project $it" },
                r.city?.let { "city $it" },
                r.lastTalk,
            )
            VoiceLang.English -> listOfNotNull(
                r.status?.let { "status $it" },
                r.project?.let { "in $it" },
                r.city?.let { "from $it" },
                r.lastTalk?.replace(" · ", ", "),
            )
        }
        // When no field is known, only the lead name is spoken, followed by a no-more-details
        // sentence. Hindi and Hinglish share one wording here.
        if (parts.isEmpty()) return when (lang) {
            VoiceLang.English -> "${r.leadName}. I don't have more details offline."
            else -> "${r.leadName}. Offline और details नहीं हैं।"
        }
        // Ends with a full stop in English and a danda otherwise, so an English result reads like
        // "Name: status Hot, in X, from Y."
        val tail = if (lang == VoiceLang.English) "." else "।"
        return "${r.leadName}: ${parts.joinToString(", ")}$tail"
    }

    /**
     * Repeats the three commands from hint, so the user knows those still work without a
     * connection.
     */
    fun needInternet(lang: VoiceLang): String = when (lang) {
        VoiceLang.Hindi -> "इसका जवाब देने के लिए इंटरनेट चाहिए। आप अब भी कॉल करो, बाद में, या हो गया कह सकते हैं।"
        VoiceLang.Hinglish -> "इसके लिए internet चाहिए। आप call, snooze या done बोल सकते हैं।"
        VoiceLang.English -> "I need the internet to answer that. You can still say call, snooze, or done."
    }

    /**
     * Prompt for a free question, marked as a follow-up-reminder voice
     * question and asking for a short plain-text reply, since the reply is
     * read aloud.
     */
    fun aiPrompt(question: String, r: LocalReminder, lang: VoiceLang): String {
        // Describes the reply language inside the prompt and spells out the script, so Hindi and
        // Hinglish replies are asked for in Devanagari.
        val langName = when (lang) {
            VoiceLang.Hindi -> "simple Hindi written in Devanagari"
            VoiceLang.Hinglish -> "Hinglish the way people in India talk: Hindi words in Devanagari mixed with English words in English"
            VoiceLang.English -> "simple English"
        }
        // A blank reminder text leaves the reminder clause out entirely. Any other text is quoted,
        // as in , reminder: "send brochure".
        val reminder = r.text.takeIf { it.isNotBlank() }?.let { ", reminder: \"$it\"" } ?: ""
        // The question comes last, after the lead context and the formatting rules, and is
        // inserted as given.
        return "Voice question asked at a follow-up reminder for the lead ${r.leadName} (lead #${r.leadId})$reminder. " +
            "Reply in $langName. It will be read aloud: answer in at most 3 short sentences, plain text, " +
            "no lists, no markdown, no emojis. Question: $question"
    }

    /**
     * Strip markdown down to a plain sentence for TTS, so a `**bold**` or a
     * dash list is not spoken literally.
     */
    fun speakable(text: String): String = text
        .replace(Regex("\\[([^\\]]+)]\\([^)]*\\)"), "$1") // [text](link) -> text
        .replace(Regex("[*_`#>|~]+"), "")                 // emphasis / heading / table markup
        .replace(Regex("^\\s*[-•]\\s+", RegexOption.MULTILINE), "") // leading bullet dash
        .replace(Regex("\\s+"), " ")
        .trim()
}
