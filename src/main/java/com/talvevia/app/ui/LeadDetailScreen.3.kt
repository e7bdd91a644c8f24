package com.talvevia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevia.app.data.Lead
import com.talvevia.app.data.Project
import com.talvevia.app.data.User

/**
 * Shows the lead's status chips and its assignee. Changes are reported through onStatus and
 * onAssign.
 */
@Composable
fun PipelineCard(
    lead: Lead,
    project: Project?,
    members: List<User>,
    myId: Int?,
    onStatus: (String) -> Unit,
    onAssign: (Int) -> Unit,
    modifier: Modifier = Modifier,
    canChangeStatus: Boolean = true,
    canAssign: Boolean = true
) {
    // Whether the assignee menu is open.
    var assignMenu by remember { mutableStateOf(false) }
    SoftCard(modifier.fillMaxWidth(), radius = 14.dp) {
        Text("STATUS", color = Palette.faint, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(8.dp))
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A null project yields no chips. If the lead's status is not in the list, no chip is
            // highlighted.
            project?.statuses.orEmpty().forEach { s ->
                val active = canChangeStatus && lead.status == s
                Box(
                    Modifier.clip(pill)
                        .background(if (active) Palette.brandDeep else Palette.chip)
                        .then(if (canChangeStatus) Modifier.bounceClick { onStatus(s) } else Modifier)
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                ) { Text(s, color = if (active) Palette.white else Palette.muted, fontWeight = FontWeight.SemiBold, fontSize = 14.sp) }
            }
        }
        HorizontalDivider(Modifier.padding(vertical = 14.dp), color = Palette.line)
        // The Box anchors the dropdown to the assignee row.
        Box {
            // Without canAssign the row has no click handler, so the menu below can never open.
            val rowClick = if (canAssign) Modifier.bounceClick { assignMenu = true } else Modifier
            Row(
                Modifier.fillMaxWidth().clip(buttonShape).then(rowClick).testTag("assign_row"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AssigneeDot(
                    lead.assigneeName,
                    36.dp
                )
                Spacer(Modifier.width(12.dp))
                // Weight makes the text take the remaining width, pushing the arrow to the row's
                // end.
                Column(Modifier.weight(1f)) {
                    Text("ASSIGNED TO", color = Palette.faint, style = MaterialTheme.typography.labelMedium)
                    Text(
                        text = lead.assigneeName ?: "Unassigned",
                        color = if (lead.assigneeName == null) Palette.muted else Palette.ink,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                if (canAssign) {
                    Icon(Icons.Rounded.KeyboardArrowDown, null, tint = Palette.muted)
                }
            }
            DropdownMenu(
                expanded = assignMenu,
                onDismissRequest = { assignMenu = false },
                modifier = Modifier.background(Palette.white)
            ) {
                // An empty member list opens an empty menu. The menu closes before onAssign runs,
                // so it is dismissed whatever the callback does.
                members.forEach { member ->
                    DropdownMenuItem(
                        text = { Text(member.name) },
                        onClick = {
                            assignMenu = false
                            onAssign(member.id)
                        }
                    )
                }
            }
        }
    }
}
