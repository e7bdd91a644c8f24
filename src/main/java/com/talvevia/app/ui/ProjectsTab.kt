package com.talvevia.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.AppViewModel
import com.talvevia.app.Screen
import com.talvevia.app.data.DashboardSummary
import com.talvevia.app.data.Project
import com.talvevia.app.data.ProjectHighlights

// The Projects tab: the dashboard panel, then one expandable card per project.

@Composable
fun ProjectsTab(vm: AppViewModel) {
    // Open cards by project id; the header's toggle opens or closes them all.
    val expanded = remember { mutableStateMapOf<Int, Boolean>() }
    val owner = vm.access.canManage
    // vm keeps the projects most used first (ProjectUsage).
    val ordered = vm.projects
    Column(Modifier.fillMaxSize()) {
        ScreenTitle(
            "Projects",
            vm.me?.workspaceLabel,
            if (owner) ({ RoundIconButton(Icons.Rounded.Add, "New project", { vm.push(Screen.NewProject()) }, Modifier.testTag("new_project"), true) }) else null,
        )
        if (vm.projects.isEmpty()) {
            EmptyState(
                "No projects yet",
                if (owner) "A project holds one pipeline of leads: a site, a product or a campaign." else "Projects shared with you will appear here.",
                Modifier.padding(top = 32.dp),
            ) {
                if (owner) PrimaryButton("Create a project", { vm.push(Screen.NewProject()) }, Modifier.testTag("empty_new_project"))
            }
        } else LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(key = "dashboard") { DashboardItemContent(vm) }
            item(key = "header", content = projectsTabHeaderItem(vm, expanded))
            items(ordered.size, key = { ordered[it].id }, itemContent = projectItemContent(ordered, expanded, ordered, owner, vm))
        }
    }
}

/** A project's card: the header toggles the body with sources, stats and actions. */
@Composable
fun ProjectCard(
    p: Project,
    owner: Boolean,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onKanban: () -> Unit,
    modifier: Modifier = Modifier,
    expanded: Boolean = false,
    onExpand: (Boolean) -> Unit = {},
) {
    SoftCard(modifier.fillMaxWidth().testTag("project_${p.id}"), padding = 16.dp) {
        Row(
            Modifier.fillMaxWidth().bounceClick(haptic = false) { onExpand(!expanded) }.testTag("project_toggle_${p.id}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProjectTile(p.name, p.color, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(p.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // "12 leads · 3 new", naming the first stage; without fresh leads only the total.
                val fresh = p.pipeline.firstOrNull()?.takeIf { p.freshLeads > 0 }?.let { " · ${p.freshLeads} ${it.label.lowercase()}" } ?: ""
                Text(
                    "${p.leadCount} lead${if (p.leadCount == 1) "" else "s"}$fresh",
                    style = MaterialTheme.typography.bodySmall, color = Palette.muted, maxLines = 1,
                )
            }
            Chevron(expanded, Palette.muted, 20.dp)
        }
        if (p.description.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(p.description, style = MaterialTheme.typography.bodySmall, color = Palette.muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        AnimatedVisibility(expanded, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
            ProjectCardVisibleContent(p, owner, onKanban, onOpen, onEdit)
        }
    }
}

/** The project's at-a-glance boxes: total leads, the first stage and the won stage. */
@Composable
fun StatPanel(p: Project) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ProjectHighlights.of(p).forEach { h ->
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(Palette.surface)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                Text("${h.count}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Stage boxes carry their pipeline colour; the total has none.
                    h.color?.let {
                        Box(Modifier.size(7.dp).clip(CircleShape).background(StatusPalette.solid(it)))
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(h.label, style = MaterialTheme.typography.labelMedium, color = Palette.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/**
 * Workspace totals on top (tap for Leads), and today's work under them once today's data is
 * loaded (tap for Today).
 */
@Composable
fun DashboardPanel(
    s: DashboardSummary,
    ownLeadsOnly: Boolean,
    onOpenToday: () -> Unit,
    onOpenLeads: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dim = Color(0xFFB9B9C2)
    SoftCard(modifier.fillMaxWidth().testTag("dashboard"), padding = 16.dp, color = Palette.black) {
        Column(Modifier.fillMaxWidth().bounceClick(haptic = false, onClick = onOpenLeads).testTag("dashboard_leads")) {
            Text(if (ownLeadsOnly) "Your leads" else "All leads", style = MaterialTheme.typography.labelMedium, color = dim)
            Row(verticalAlignment = Alignment.Bottom) {
                Text("${s.leads}", style = MaterialTheme.typography.headlineMedium, color = Palette.white)
                Spacer(Modifier.width(8.dp))
                Text(
                    "in ${s.projects} project${if (s.projects == 1) "" else "s"}",
                    style = MaterialTheme.typography.bodySmall, color = dim, modifier = Modifier.padding(bottom = 5.dp),
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DashStat("${s.fresh}", s.freshLabel, Modifier.weight(1f))
                DashStat("${s.won}", s.wonLabel, Modifier.weight(1f))
                DashStat(s.winRate?.let { "$it%" } ?: "–", "Win rate", Modifier.weight(1f))
            }
        }
        // Null until today's data has loaded; then a line of what is due, and the calls made.
        s.callNow?.let { callNow ->
            Spacer(Modifier.height(14.dp))
            Row(
                Modifier.fillMaxWidth().bounceClick(haptic = false, onClick = onOpenToday).testTag("dashboard_today"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        listOfNotNull(
                            "$callNow to call now",
                            s.followUps?.let { "$it follow-up${if (it == 1) "" else "s"}" },
                            s.overdue?.takeIf { it > 0 }?.let { "$it overdue" },
                            s.visitsToday?.takeIf { it > 0 }?.let { "$it visit${if (it == 1) "" else "s"}" },
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.bodyMedium, color = Palette.white,
                    )
                    Text(
                        "${s.callsToday ?: 0} call${if (s.callsToday == 1) "" else "s"} today · ${s.connectedToday ?: 0} connected" +
                            (s.teamLate?.takeIf { it > 0 }?.let { " · $it late on the team" } ?: ""),
                        style = MaterialTheme.typography.bodySmall, color = dim,
                    )
                }
                Icon(Icons.Rounded.ChevronRight, null, tint = dim)
            }
        }
    }
}

@Composable
private fun DashStat(value: String, label: String, modifier: Modifier) {
    Column(modifier.clip(RoundedCornerShape(14.dp)).background(Color(0xFF26262D)).padding(horizontal = 12.dp, vertical = 10.dp)) {
        Text(value, style = MaterialTheme.typography.titleLarge, color = Palette.white, fontWeight = FontWeight.Bold)
        Text(label, style = MaterialTheme.typography.labelMedium, color = Color(0xFFB9B9C2), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
