/*
 * Builds a Team from JSON by mapping each object in the members and invites arrays through
 * User.from and Invite.from.
 */
package com.talvevia.app.data

import org.json.JSONObject

// Team members and pending invites.
data class Team(
    val members: List<User>,
    val invites: List<Invite>
) {
    companion object {
        fun from(o: JSONObject) = Team(
            members = o.optJSONArray("members").objects { User.from(it) },
            invites = o.optJSONArray("invites").objects { Invite.from(it) }
        )
    }
}
