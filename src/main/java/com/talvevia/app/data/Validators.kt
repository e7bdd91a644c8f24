package com.talvevia.app.data

/**
 * Client-side form rules.
 * Each returns null when the value is valid, otherwise a short message for the UI.
 */
object Validators {
    /**
     * Requires exactly one '@', no whitespace, and a dot after the '@' with text on both sides.
     */
    private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    fun name(v: String): String? = if (v.trim().length < 2) "Enter your name" else null

    fun email(v: String): String? {
        val s = v.trim()
        return when {
            s.isEmpty() -> "Enter your email"
            s.length > 190 || !EMAIL.matches(s) -> "Enter a valid email address"
            else -> null
        }
    }

    /* A lead needs at least a name, phone or email. When [requireName] is false a lead
       may be unnamed as long as a phone or email is given. */
    fun leadContact(name: String, phone: String, email: String, requireName: Boolean = false): String? = when {
        // This is checked first, so a blank name is reported even when a phone or email is given.
        requireName && name.isBlank() -> "A lead needs a name"
        name.isBlank() && phone.isBlank() && email.isBlank() -> "Add a name, phone number or email"
        else -> null
    }

    /* Optional phone — if something was typed it must resolve to normalized digits. */
    fun phone(v: String): String? = if (v.isNotBlank() && PhoneUtils.clean(v) == null) "Enter a valid phone number" else null

    fun projectName(v: String): String? {
        val s = v.trim()
        return when {
            s.isEmpty() -> "Give the project a name"
            s.length > 60 -> "Keep the name under 60 characters"
            else -> null
        }
    }

    /* 8–72 chars, at least one ASCII letter and one ASCII digit. */
    fun newPassword(v: String): String? = when {
        v.length < 8 -> "Use at least 8 characters"
        v.length > 72 -> "Use at most 72 characters"
        // Only ASCII counts, so accented letters with digits fail this check.
        !(v.any { it in 'a'..'z' || it in 'A'..'Z' } && v.any { it in '0'..'9' }) -> "Include a letter and a number"
        else -> null
    }

    // Login: only require a value, no complexity rules.
    fun loginPassword(v: String): String? = if (v.isEmpty()) "Enter your password" else null

    fun confirmPassword(password: String, confirm: String): String? =
        if (password != confirm) "Passwords don't match" else null

    /** Masks the local part of an email: e.g. "name@example.com" -> "n***@example.com". */
    fun maskEmail(email: String): String {
        val t = email.trim()
        val at = t.lastIndexOf('@')
        // With no '@', or '@' as the first character, the trimmed input is returned unmasked.
        if (at < 1) return t
        val local = t.substring(0, at)
        // Stars cover the rest of the local part, clamped to 1..6: "name" gives "n***", "a" gives
        // "a*", and a 20-character local part still gets six.
        val head = local.first() + "*".repeat((local.length - 1).coerceIn(1, 6))
        return head + t.substring(at)
    }

    /** A reset code is exactly six digits. */
    fun resetCode(v: String): String? =
        if (!v.trim().matches(Regex("\\d{6}"))) "Enter the 6-digit code" else null

    /** 0 none, 1 weak .. 4 strong. Cheap, local — not a security guarantee. */
    fun passwordStrength(v: String): Int {
        if (v.isEmpty()) return 0
        // Any non-empty value scores at least 1, so "ab" computes 0 but returns 1. "Abcdefgh1!xy"
        // passes all four checks and scores 4.
        var s = 0
        if (v.length >= 8) s++
        if (v.length >= 12) s++
        if (v.any { it.isUpperCase() } && v.any { it.isLowerCase() }) s++
        if (v.any { it.isDigit() } && v.any { !it.isLetterOrDigit() }) s++
        return s.coerceIn(1, 4)
    }
}
