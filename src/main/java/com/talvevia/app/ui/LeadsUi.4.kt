package com.talvevia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.LeadFilters
import com.talvevia.app.data.Me
import com.talvevia.app.data.Project
import com.talvevia.app.data.Status
import com.talvevia.app.data.User

// Tapping the only selected status again clears the status filter.
private fun selectStatusFilter(model: AppViewModel, filters: LeadFilters, status: Status) {
    // The set must equal exactly this one key, so a tap while several statuses are selected passes
    // the key on instead of clearing.
    model.selectStatus(if (filters.statuses == setOf(status.key)) null else status.key)
}

private fun selectProjectFilter(model: AppViewModel, project: Project) {
    model.selectProject(project.id)
}

/**
 * The flag goes back to false only from the callback handed to the model, so it stays true until
 * the model calls it.
 */
private fun bulkAssignUser(model: AppViewModel, state: MutableState<Boolean>, user: User) {
    model.bulkAssign(user) { state.value = false }
}

private fun bulkStatusChange(model: AppViewModel, state: MutableState<Boolean>, st: Status) {
    model.bulkStatus(st) { state.value = false }
}

@Composable
fun LimitBanner(me: Me?) {
    // Nothing is drawn when there is no user or no plan.
    val plan = me?.plan ?: return
    // No lead count is compared here, so the banner shows whenever a plan exists.
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .fillMaxWidth()
            .clip(buttonShape)
            .background(Color(0xFFFFF4E0))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The icon is decorative and the title carries the message.
        Icon(
            imageVector = Icons.Rounded.Warning,
            contentDescription = null,
            tint = Color(0xFFB36B00)
        )
        Spacer(Modifier.width(10.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Lead limit reached",
                style = MaterialTheme.typography.titleMedium,
                color = Color(0xFF7A4A00)
            )
            // With plan name "Free" and maxLeads 50 this reads "Your Free plan allows 50 leads."
            Text(
                "Your ${plan.name} plan allows ${plan.maxLeads} leads. New leads are paused until you upgrade or delete some.",
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFF7A4A00)
            )
        }
    }
}
