package com.talvevia.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.Invite

internal class PendingInvitesItem(
    private val invites: List<Invite>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        // The count comes from the list given at construction, so the item needs rebuilding when
        // invites change.
        SectionLabel("Pending invitations · ${invites.size}", Modifier.padding(top = 6.dp))
    }
}
