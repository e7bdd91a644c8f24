/*
 * Header row for pending invitations that shows their count, so three invites read "Pending
 * invitations · 3", with 6 dp of top padding.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.Invite

@Composable
internal fun LazyItemScope.PendingInvitesItem(
    invites: List<Invite>,
) {
    SectionLabel("Pending invitations · ${invites.size}", Modifier.padding(top = 6.dp))
}
