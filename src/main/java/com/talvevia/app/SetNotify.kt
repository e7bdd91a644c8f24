package com.talvevia.app

import com.talvevia.app.data.Connection

/** Flip notifications for every given connection, one update per connection.
 *  Reloads the Connections list so the toggles reflect the result, plus Projects. */
internal fun AppViewModel.setNotify(all: List<Connection>, on: Boolean) = launch {
    // Updates run one after another; one failure stops the rest and skips both reloads.
    all.forEach { api.updateConnection(it.id, notify = on) }
    loadConnections()
    loadProjects()
}
