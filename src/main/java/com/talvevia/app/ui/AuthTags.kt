package com.talvevia.app.ui

/** Test tags so instrumentation tests can find the controls. */
object AuthTags {
    /**
     * Tests find controls by these strings, so renaming one breaks those tests.
     */
    const val BANNER = "auth_banner"
    const val EMAIL = "auth_email"
    const val PASSWORD = "auth_password"
    const val NAME = "auth_name"
    const val CONFIRM = "auth_confirm"
    const val SUBMIT = "auth_submit"
    const val GOOGLE = "auth_google"
    const val SWITCH = "auth_switch"
    const val FORGOT = "auth_forgot"
}
