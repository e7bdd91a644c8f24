/*
 * Carries the HTTP status and optional server error code of a failed request; the flags classify
 * it, and status 0 means offline.
 */
package com.talvevia.app.data

class ApiException(message: String, val status: Int, val code: String? = null) : Exception(message) {
    val unauthorized get() = status == 401
    val deactivated get() = code == "deactivated"
    val planLimit get() = code == "plan_limit"
    val googleNotConnected get() = code == "google_not_connected"
    val needsEmailCode get() = code == "verify_email"
    val forbidden get() = code == "forbidden"
    val offline get() = status == 0
}
