package com.talvevia.app.data

import java.net.URLEncoder

/** Normalizes a phone number captured from native contacts / call log: trim, skip anything
 *  before the first digit or `+`, keep digits (+ a leading `+`), and return null when what's
 *  left isn't plausible. */
object PhoneUtils {
    /** Normalize a call-log number, or null when it isn't a dialable human number: service
     *  shortcodes and anything outside the E.164 digit range are dropped. */
    fun clean(phone: String): String? {
        // For example, "tel:+12 345 678 / 999" becomes "+12 345 678" here, and the result is
        // "+12345678".
        val t = phone.trim()
            // Skip any leading scheme or label: the number starts on its first digit or '+'.
            .dropWhile { it !in '0'..'9' && it != '+' }
            .split('/', ',', ';', '|').first().trim() // one call that logged two numbers → the first
        val digits = digits(t)
        // The 6–15 digit count is checked after the '+' and separators are stripped.
        if (digits.length !in 6..15) return null // too short = a service shortcode, too long = junk
        // The '+' survives only when it is the first kept character.
        return (if (t.startsWith("+")) "+" else "") + digits
    }

    /**
     * Falls back to the trimmed input when clean rejects it, so this never returns null.
     */
    fun display(phone: String): String = clean(phone) ?: phone.trim()

    /**
     * Normalizes a CALL-LOG number into a `wa.me` number — digits only, country code included. wa.me
     * will not resolve a bare local number, so this uses [defaultCountryCode]:
     *   - `+`/`00`-prefixed → trust the written code;
     *   - otherwise leading trunk `0`s are dropped, and a number of ≤ 10 digits left gets the
     *     country code prepended; a longer one is kept as it is.
     * Every return is 8–15 digits; null when there is nothing usable (a short code, empty, garbage).
     */
    fun whatsappNumber(phone: String, defaultCountryCode: String): String? {
        val raw = phone.trim()
        val digits = digits(raw)
        if (digits.isEmpty()) return null
        // wa.me only resolves 8–15 digits (E.164). Enforced on EVERY return: a call-log number that
        // cannot be a WhatsApp account must produce NO link.
        fun valid(n: String) = n.takeIf { it.length in 8..15 }
        // Already carries a country code → just digits.
        if (raw.startsWith("+")) return valid(digits)
        // This is checked before trunk zeros are trimmed, so a leading "00" is read as an
        // international prefix: "0012345678" gives "12345678".
        if (digits.startsWith("00")) return valid(digits.drop(2))
        // For example, "0987654321" with code "12" gives local "987654321" (9 digits) and returns
        // "12987654321".
        val local = digits.trimStart('0') // a national trunk-prefix zero, dropped either way
        val cc = digits(defaultCountryCode)
        // A local part of more than 10 digits is kept without the code. Either way, the 8–15 digit
        // check still applies.
        return valid(if (cc.isNotEmpty() && local.length <= 10) cc + local else local)
    }

    /** The wa.me deep-link for a call-log number (null when unresolvable — see [whatsappNumber]),
     *  optionally carrying a prefilled message — WhatsApp opens with it typed in, the worker reviews
     *  and sends. */
    fun whatsappUrl(phone: String, defaultCountryCode: String, message: String? = null): String? {
        val n = whatsappNumber(phone, defaultCountryCode) ?: return null
        val text = message?.takeIf { it.isNotBlank() }?.let {
            // wa.me's ?text= is a query param → form-encode, then read any + as a space.
            "?text=" + URLEncoder.encode(it, "UTF-8").replace("+", "%20")
        }.orEmpty()
        return "https://wa.me/$n$text"
    }

    private fun digits(s: String): String = s.filter { it in '0'..'9' }

    /**
     * Strips everything but ASCII digits and `+`, for handing a number to the dialer: separators
     * (spaces, dashes, dots, brackets) and any other characters are removed.
     */
    fun dialNumber(phone: String): String =
        phone.filter { it in '0'..'9' || it == '+' }
}
