/*
 * Parses an auth response; the challenge is read only when "two_factor" is true and is null
 * otherwise.
 */
package com.talvevia.app.data

import org.json.JSONObject

data class AuthResult(val token: String?, val user: User?, val challenge: String? = null) {
    companion object {
        fun from(o: JSONObject) = AuthResult(
            str(o, "token"),
            o.optJSONObject("user")?.let { User.from(it) },
            if (o.optBoolean("two_factor")) str(o, "challenge") else null,
        )
    }
}
