/*
 * Each value is a distinct string with the reset_ prefix, so the tags on this screen cannot
 * collide with one another.
 */
package com.talvevia.app.ui

/** UI-test handles for the reset screen. */
internal object ResetTags {
    const val EMAIL = "reset_email"
    const val SEND = "reset_send"
    const val OTP = "reset_otp"
    const val PASSWORD = "reset_password"
    const val SUBMIT = "reset_submit"
    const val CONFIRM = "reset_confirm"
    const val BACK = "reset_back"
    const val CHANGE_EMAIL = "reset_change_email"
    const val RESEND = "reset_resend"
    const val DONE = "reset_done"
}
