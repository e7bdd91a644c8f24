/*
 * Adds the assignee pills to an enclosing flow row, and the pill whose value equals
 * draft.value.assignee shows as selected. Each click writes a copied LeadFilters into the shared
 * draft state. The assignee is one string: null for anyone, "me", "none", or a member id as text,
 * so choosing one replaces the last.
 */
@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package com.talvevia.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvevia.app.data.LeadFilters
import com.talvevia.app.data.Role
import com.talvevia.app.data.User

@Composable
internal fun FlowRowScope.FilterFormAssigneeRow(
    members: List<User>,
    draft: MutableState<LeadFilters>,
    myId: Int?
) {
    Pill("Anyone", draft.value.assignee == null, onClick = remember { { draft.value = draft.value.copy(assignee = null) } })
    Pill("Me", draft.value.assignee == "me", onClick = remember { { draft.value = draft.value.copy(assignee = "me") } }, modifier = Modifier.testTag("assignee_me"))
    Pill("Unassigned", draft.value.assignee == "none", onClick = remember { { draft.value = draft.value.copy(assignee = "none") } }, modifier = Modifier.testTag("assignee_none"))
    // The current user is left out because "Me" covers them, and Viewer members are left out too;
    // a null myId drops no one by id.
    for (member in members.filter { it.id != myId && it.roleInfo != Role.Viewer }) {
        MemberPill(
            member,
            draft.value.assignee == member.id.toString(),
            onClick = remember(member) { { draft.value = draft.value.copy(assignee = member.id.toString()) } }
        )
    }
}
