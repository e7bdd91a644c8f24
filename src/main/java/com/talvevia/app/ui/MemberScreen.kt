// A teammate's report over a date range (calls, leads, pipeline, recent calls); managers can change their access or remove them.
package com.talvevia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.CallLogic
import com.talvevia.app.data.MemberReport
import com.talvevia.app.data.RecentCall
import com.talvevia.app.data.ReportLogic
import com.talvevia.app.data.ReportRange
import com.talvevia.app.data.Role
import com.talvevia.app.data.TeamLogic
import com.talvevia.app.data.formatDateTime
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun MemberScreen(vm: AppViewModel, userId: Int) {
    val zone = ZoneId.systemDefault()
    var range by rememberSaveable { mutableStateOf(ReportRange.Last7) }
    var days by remember { mutableStateOf<Pair<LocalDate, LocalDate>?>(null) }
    var dialog by remember { mutableStateOf<String?>(null) }
    val (from, to) = ReportLogic.bounds(range, days?.first, days?.second, LocalDate.now(zone), zone)
    LaunchedEffect(userId, from, to) { vm.loadMemberReport(userId, from, to) }
    LaunchedEffect(Unit) { if (vm.team == null) vm.loadTeam() }
    val member = vm.team?.members?.firstOrNull { it.id == userId }
    val report = vm.memberReport?.takeIf { it.member.id == userId }
    val canEdit = member != null && TeamLogic.canEdit(vm.access, vm.me?.user?.id ?: 0, member)
    LazyColumn(
        Modifier.fillMaxSize().testTag("member_screen"),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RoundIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "Back", { vm.pop() }, Modifier.testTag("member_back"))
                Spacer(Modifier.width(12.dp))
                Text(member?.name ?: report?.member?.name ?: "", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (canEdit) RoundIconButton(Icons.Rounded.Edit, "Change access", { dialog = "edit" }, Modifier.testTag("member_edit"))
            }
        }
        report?.member?.let { m ->
            item {
                SoftCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Avatar(m.name, size = 48.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(m.email, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(ReportLogic.lastSeen(m.lastLoginAt), color = Palette.muted, style = MaterialTheme.typography.bodySmall)
                        }
                        RoleBadge(Role.of(member?.role ?: m.role))
                    }
                }
            }
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                ReportRange.entries.forEach { r ->
                    Pill(r.label, r == range, { if (r == ReportRange.Custom) dialog = "days" else range = r }, Modifier.testTag("range_${r.name}"))
                }
            }
            Text(ReportLogic.rangeLabel(from, to, zone), Modifier.padding(top = 8.dp), color = Palette.muted, style = MaterialTheme.typography.bodySmall)
        }
        if (report == null) item { SkeletonCard() }
        else {
            val c = report.calls
            item { CallStatsCard(CallLogic.Stats(c.calls, c.connected, c.talk, report.recent.maxByOrNull { it.createdAt }?.asEntry())) }
            item { CallsCard(report) }
            item { LeadsCard(report) }
            if (report.recent.isNotEmpty()) item { SectionLabel("Recent calls") }
            items(report.recent, key = { it.id }) { RecentCallRow(it) { vm.openLead(it.leadId) } }
        }
    }
    if (dialog == "edit" && member != null) AccessSheet(
        title = "Access for ${member.name}", email = member.email,
        roles = TeamLogic.rolesICanGive(vm.access), role = member.roleInfo,
        allProjects = member.allProjects, projectIds = member.projectIds.toSet(), projects = vm.projects,
        busy = vm.teamBusy, save = "Save",
        onSave = { _, r, all, ids -> vm.updateMember(member, r.key, all, ids) { dialog = null } },
        onRemove = { dialog = "remove" }, removeLabel = "Remove from team",
        onDismiss = { dialog = null },
    )
    if (dialog == "remove" && member != null) AlertDialog(
        onDismissRequest = { dialog = null },
        title = { Text("Remove ${member.name}?") },
        text = { Text("They lose access to this workspace. Their leads become unassigned.", color = Palette.muted) },
        confirmButton = { TextButton({ vm.removeMember(member) { dialog = null; vm.pop() } }, Modifier.testTag("remove_confirm")) { Text("Remove", color = Palette.red) } },
        dismissButton = { TextButton({ dialog = null }) { Text("Cancel") } },
        shape = CardShape, containerColor = Palette.white,
    )
    if (dialog == "days") {
        val state = rememberDateRangePickerState()
        DatePickerDialog(
            onDismissRequest = { dialog = null },
            confirmButton = {
                TextButton({
                    val a = state.selectedStartDateMillis?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
                    val b = state.selectedEndDateMillis?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
                    if (a != null) { days = a to (b ?: a); range = ReportRange.Custom }
                    dialog = null
                }, enabled = state.selectedStartDateMillis != null) { Text("Show") }
            },
            dismissButton = { TextButton({ dialog = null }) { Text("Cancel") } },
        ) { DateRangePicker(state, Modifier.weight(1f)) }
    }
}

/** Outcomes, connect rate and a bar per day (or week) of calls, connected ones darker. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CallsCard(r: MemberReport) {
    val bars = ReportLogic.bars(r.days)
    val top = bars.maxOfOrNull { it.calls }?.coerceAtLeast(1) ?: 1
    SoftCard(Modifier.fillMaxWidth().testTag("member_calls")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Calls", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            ReportLogic.connectRate(r.calls)?.let { Text("$it% connected", color = Palette.muted, style = MaterialTheme.typography.bodySmall) }
        }
        Spacer(Modifier.height(10.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            ReportLogic.outcomes(r.calls).forEach { (o, n) -> StatusChip("${o?.label ?: "Other"} · $n", if (o == null) "grey" else outcomeColor(o.key)) }
            if (r.calls.whatsapp > 0) StatusChip("WhatsApp · ${r.calls.whatsapp}", "green")
        }
        if (bars.any { it.calls > 0 }) {
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth().height(90.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Bottom) {
                bars.forEach { b ->
                    Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom) {
                        Box(Modifier.fillMaxWidth().weight((b.calls - b.connected).toFloat() / top + 0.001f).clip(RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp)).background(Palette.line))
                        Box(Modifier.fillMaxWidth().weight(b.connected.toFloat() / top + 0.001f).background(Palette.black))
                        Spacer(Modifier.weight((top - b.calls).toFloat() / top + 0.001f))
                    }
                }
            }
            Row(Modifier.fillMaxWidth()) {
                Text(bars.first().label, Modifier.weight(1f), color = Palette.faint, style = MaterialTheme.typography.labelSmall)
                Text(bars.last().label, color = Palette.faint, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

private fun outcomeColor(key: String) = when (key) {
    "connected" -> "green"
    "no_answer" -> "orange"
    "busy" -> "yellow"
    else -> "red"
}

/** Lead counts, response time, pipeline, status moves, notes and follow-ups. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LeadsCard(r: MemberReport) {
    val l = r.leads
    SoftCard(Modifier.fillMaxWidth().testTag("member_leads")) {
        Text("Leads", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Figure("Assigned", "${l.assigned}", Modifier.weight(1f))
            Figure("Contacted", "${l.contacted}", Modifier.weight(1f))
            Figure("Waiting", "${l.waiting}", Modifier.weight(1f))
            Figure("Response", ReportLogic.responseLabel(l.avgResponse), Modifier.weight(1f))
        }
        if (r.pipeline.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                r.pipeline.forEach { StatusChip("${it.label} · ${it.count}", it.color) }
            }
        }
        Spacer(Modifier.height(12.dp))
        val moves = r.moves.joinToString(" · ") { (label, n) -> "$label $n" }
        Text(
            "${l.new} new · ${r.notes} notes · ${r.overdue} follow-ups overdue · ${r.upcoming} upcoming" + if (moves.isNotEmpty()) "\nMoved to: $moves" else "",
            color = Palette.muted, style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun Figure(label: String, value: String, modifier: Modifier) {
    Column(modifier.clip(RoundedCornerShape(14.dp)).background(Palette.surface).padding(horizontal = 10.dp, vertical = 8.dp)) {
        Text(value, style = MaterialTheme.typography.titleMedium, maxLines = 1)
        Text(label, color = Palette.muted, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

@Composable
private fun RecentCallRow(call: RecentCall, onOpen: () -> Unit) {
    val entry = call.asEntry()
    val (bg, fg, icon) = callStyle(entry)
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).bounceClick(haptic = false, onClick = onOpen).padding(vertical = 6.dp).testTag("recent_${call.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(36.dp).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) { Icon(icon, null, Modifier.size(18.dp), tint = fg) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(call.leadName, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                listOfNotNull(entry.outcome?.label, call.duration?.takeIf { it > 0 }?.let { CallLogic.duration(it) }, formatDateTime(call.createdAt)).joinToString(" · "),
                color = Palette.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1,
            )
        }
    }
}
