package com.talvevia.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvevia.app.AppViewModel
import com.talvevia.app.HomeTab
import com.talvevia.app.Screen
import com.talvevia.app.data.Bulk
import com.talvevia.app.data.Lead
import com.talvevia.app.data.Me
import com.talvevia.app.data.Project
import com.talvevia.app.data.TeamLogic

// ─── Leads pane ──────────────────────────────────────────────────────────────────

@Composable
fun LeadsPane(vm: AppViewModel, project: Project?, modifier: Modifier = Modifier) {
    val stats = vm.stats
    val me = vm.me
    val access = vm.access
    val filters = vm.filters
    val members = vm.team?.members ?: emptyList()
    var showFilters by remember { mutableStateOf(false) }
    var bulkAssignOpen by remember { mutableStateOf(false) }
    var bulkStatusOpen by remember { mutableStateOf(false) }

    var bulkDeleteConfirm by remember { mutableStateOf(false) }
    // System back exits bulk-select mode from anywhere in the panel.
    BackHandler(enabled = vm.selecting) { vm.clearSelection() }

    val listState = rememberLazyListState()
    // Scroll the list back to the top when the shown view (project / search /
    // filters) changes while this pane is the one in front. Coming back to the
    // same view from another tab keeps the saved scroll position.
    val shownKey = "${vm.projectFilter}|${vm.query}|$filters"
    val inFront = if (project == null) {
        vm.screen == Screen.Home && vm.tab == HomeTab.Leads
    } else {
        vm.screen == Screen.ProjectLeads(project.id)
    }
    // The last view that was scrolled to the top, saved across recreation.
    var lastShown by rememberSaveable { mutableStateOf(shownKey) }
    // Restarts when either the view key or the front state changes. While the pane is hidden,
    // lastShown is left alone, so a view change made elsewhere still scrolls to the top once the
    // pane comes back to the front.
    LaunchedEffect(shownKey, inFront) {
        if (inFront && shownKey != lastShown) {
            lastShown = shownKey
            listState.scrollToItem(0)
        }
    }

    // Dim the list while leads reload — but NOT during a pull-to-refresh, which
    // shows its own spinner at the top. Existing leads stay visible meanwhile.
    val loading = vm.leadsLoading && vm.leads.isNotEmpty() && !vm.refreshing
    val listAlpha by animateFloatAsState(
        targetValue = if (loading) 0.55f else 1f,
        animationSpec = tween(200), label = "listDim",
    )

    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // Search + filters.
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    SoftField(
                        vm.query, vm::updateQuery, label = "Search name, phone, email or city",
                        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    )
                }
                Spacer(Modifier.width(8.dp))
                FilterButton(filters.count, onClick = { showFilters = true })
            }
            Spacer(Modifier.height(10.dp))

            // Scope / stage pills.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (project != null) {
                    // "All" lights up only with no status filter. A multi-stage filter from the
                    // sheet highlights no pill at all.
                    StagePill("All", project.leadCount, selected = filters.statuses.isEmpty(), onClick = { vm.selectStatus(null) })
                    for (st in project.pipeline) {
                        // Live stats win, then the project's stored count, then 0. A stage missing
                        // from both still shows a pill with 0.
                        val count = stats?.byStatus?.get(st.key) ?: project.byStatus[st.key] ?: 0
                        StagePill(
                            st.label, count, color = st.color,
                            selected = filters.statuses == setOf(st.key),
                            onClick = { vm.selectStatus(if (filters.statuses == setOf(st.key)) null else st.key) },
                        )
                    }
                } else {
                    Pill("All", vm.projectFilter == null, onClick = { vm.selectProject(null) })
                    // With a single project the per-project pills would repeat "All", so only
                    // "All" is shown.
                    if (vm.projects.size > 1) {
                        for (p in vm.projects) {
                            Pill(p.name, vm.projectFilter == p.id, onClick = { vm.selectProject(p.id) })
                        }
                    }
                }
                // Users limited to their own leads get no assignee pills. The filter sheet hides
                // its assignee section for them too.
                if (!access.ownLeadsOnly) {
                    // The count is left off until stats arrive, rather than showing 0.
                    Pill("Mine" + if (stats == null) "" else " ${stats.mine}", filters.assignee == "me", onClick = { vm.selectAssignee("me") })
                    Pill("Unassigned" + if (stats == null) "" else " ${stats.unassigned}", filters.assignee == "none", onClick = { vm.selectAssignee("none") })
                }
            }

            ActiveFilters(filters, project, members, onRemove = vm::applyFilters, modifier = Modifier.padding(top = 8.dp))
            Spacer(Modifier.height(6.dp))
            LoadingBar(loading = loading)

            // Plan lead-limit banner.
            AnimatedVisibility(
                visible = me?.leadLimitReached == true,
                enter = fadeIn() + slideInVertically { -it / 2 },
                exit = fadeOut(),
            ) {
                // Guards the case where me turns null during the exit animation, when the content
                // is still drawn.
                me?.let { m ->
                    LeadLimitBanner(me = m)
                }
            }

            // Lead list (pull to refresh).
            PullToRefreshBox(
                isRefreshing = vm.refreshing,
                onRefresh = { vm.pullRefresh() },
                modifier = Modifier.fillMaxSize(),
            ) {
                when {
                    vm.leads.isEmpty() && vm.leadsLoading -> Column(
                        Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) { repeat(4) { SkeletonCard() } }
                    vm.leads.isEmpty() -> {
                        // A filtered list with zero matches isn't an empty pipeline — say
                        // so, and offer a way out, instead of implying there are no leads.
                        val filtered = !filters.isEmpty || vm.query.isNotBlank()
                        EmptyState(
                            title = if (filtered) "No leads match" else "No leads yet",
                            body = when {
                                // A filtered view takes priority over the setup hint, so a project
                                // without connections but with active filters still offers "Clear
                                // filters".
                                filtered -> "Try clearing the filters or searching for something else."
                                // Nothing flowing in yet → point at the Google Sheet intake.
                                project != null && project.connections.isEmpty() ->
                                    "Connect a Google Sheet to import leads automatically, or tap + to add one by hand."
                                access.ownLeadsOnly -> "Leads assigned to you will appear here."
                                else -> "New leads will appear here as soon as they arrive."
                            },
                            modifier = Modifier.padding(top = 32.dp),
                        ) {
                            if (filtered) {
                                // Clears both the query and the filters. Clearing only one could
                                // leave the list empty.
                                androidx.compose.material3.TextButton(onClick = {
                                    vm.updateQuery("")
                                    vm.applyFilters(filters.cleared())
                                }) {
                                    androidx.compose.material3.Text(
                                        "Clear filters",
                                        color = Palette.Purple,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }
                        }
                    }
                    else -> LazyColumn(
                        // The bottom padding reserves room for the bulk bar while selecting,
                        // so the last row stays reachable.
                        Modifier
                            .fillMaxSize()
                            .graphicsLayer { alpha = listAlpha },
                        state = listState,
                        contentPadding = PaddingValues(start = 12.dp, top = 4.dp, end = 12.dp, bottom = if (vm.selecting) 170.dp else 20.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // A one-line hint shown while selecting.
                        if (vm.selecting) {
                            item(key = "hint") {
                                Text(
                                    "Tap cards, swipe, or use ☑ to select",
                                    fontSize = 11.5.sp, color = Palette.Muted,
                                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                                )
                            }
                        }
                        // Lead ids must be unique, because LazyColumn rejects duplicate keys.
                        // Stable keys also keep each row's state attached to its lead when the
                        // list changes.
                        items(vm.leads, key = { it.id }) { lead ->
                            LeadListItem(lead, vm, project)
                        }
                        // The footer exists only while fewer leads are loaded than the total. Once
                        // everything is in, no further page is requested.
                        if (vm.leads.size < vm.totalLeads) {
                            item {
                                LoadMoreFooter(vm)
                            }
                        }
                    }
                }
            }
        }

        // Floating bulk-action bar; its actions follow the role's permissions.
        BulkBar(
            selecting = vm.selecting,
            size = vm.selected.size,
            canSelectAll = vm.selected.size < vm.leads.size,
            rights = BulkRights(
                assign = access.canAssign,
                edit = access.canEditLeads,
                delete = access.canDeleteLeads,
            ),
            onClear = { vm.clearSelection() },
            onSelectAll = { vm.selectAllLoaded() },
            onAssign = { bulkAssignOpen = true },
            onStatus = { bulkStatusOpen = true },
            onDelete = { bulkDeleteConfirm = true },
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }

    if (showFilters) {
        FilterSheet(
            filters = filters,
            project = project,
            sources = stats?.sources ?: emptyList(),
            assignable = TeamLogic.assignable(members, project?.id),
            meId = me?.user?.id,
            showAssignee = !access.ownLeadsOnly,
            onApply = { vm.applyFilters(it); showFilters = false },
            onDismiss = { showFilters = false },
        )
    }

    if (bulkAssignOpen) {
        BulkAssignSheet(
            count = vm.selected.size,
            assignees = Bulk.assignees(members, vm.selectedProjectIds()),
            currentId = me?.user?.id,
            busy = vm.bulkBusy,
            onAssign = { vm.bulkAssign(it) { bulkAssignOpen = false } },
            onDismiss = { bulkAssignOpen = false },
        )
    }
    if (bulkStatusOpen) {
        BulkStatusSheet(
            count = vm.selected.size,
            statuses = Bulk.commonStatuses(vm.selectedProjects()),
            busy = vm.bulkBusy,
            onStatus = { vm.bulkMoveStatus(it) { bulkStatusOpen = false } },
            onDismiss = { bulkStatusOpen = false },
        )
    }
    if (bulkDeleteConfirm) {
        // Read during composition, so the title follows the live selection size. One lead gives
        // "Delete 1 lead?"; three give "Delete 3 leads?".
        val n = vm.selected.size
        AlertDialog(
            onDismissRequest = { bulkDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = { vm.bulkDelete { bulkDeleteConfirm = false } }, enabled = !vm.bulkBusy) {
                    Text("Delete", color = Palette.RedX, fontWeight = FontWeight.SemiBold)
                }
            },
            dismissButton = {
                TextButton(onClick = { bulkDeleteConfirm = false }) { Text("Cancel", color = Palette.Hint) }
            },
            title = { Text("Delete $n lead${if (n == 1) "" else "s"}?") },
            text = { Text("This moves them to Trash — admins can still restore them from there.\n\nThis can't be undone from this screen.") },
            shape = cardShape,
            containerColor = Palette.White,
        )
    }
}

@Composable
private fun LeadListItem(
    lead: Lead,
    vm: AppViewModel,
    project: Project?,
) {
    val selected = vm.selected.contains(lead.id)
    LeadCard(
        lead = lead,
        members = vm.team?.members ?: emptyList(),
        meId = vm.me?.user?.id,
        access = vm.access,
        pipeline = project?.pipeline ?: emptyList(),
        showProject = true,
        selected = selected,
        onSelect = { vm.toggleSelected(lead.id) },
        onReassign = { toId, done -> vm.reassignLead(lead.id, toId, done) },
        onMoveStatus = { key, done -> vm.moveLeadStatus(lead.id, key, done) },
        onAppointment = { dt, status, done -> vm.setLeadAppointment(lead.id, dt, status, done) },
        onDelete = { done -> vm.deleteLead(lead.id, done) },
        // Tap → full-page detail; any focused field lets go of the keyboard first.
        onClick = { InputFocus.detachAll(); InputFocus.markForRestore(); vm.openLead(lead) },
    )
}

@Composable
private fun LeadLimitBanner(me: Me) {
    val showing = me
    // Falls back to 200 when there is no effective plan or it sets no maximum.
    val cap = showing.effectivePlan?.maxLeads ?: 200
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        shape = cardShape,
        colors = CardDefaults.cardColors(containerColor = Palette.AmberSoft),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("Lead limit reached · $cap free leads used", fontWeight = FontWeight.Bold, color = Palette.Amber, fontSize = 13.sp)
            Spacer(Modifier.height(2.dp))
            Text(
                "This workspace has used its $cap free leads. Any lead added beyond this isn't saved anymore.",
                fontSize = 12.5.sp, color = Palette.Ink2, lineHeight = 17.sp,
            )
        }
    }
}

@Composable
private fun LoadMoreFooter(vm: AppViewModel) {
    // Shown as the last item: loads the next page as soon as it comes into view.
    LaunchedEffect(vm.leads) { vm.loadMore() }
    Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
        when {
            vm.loadingMore -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            vm.loadMoreError != null ->
                Button(onClick = { vm.loadMore() }) { Text("Retry") }
            else -> Text(
                "Scroll for more (${vm.totalLeads - vm.leads.size} left)",
                fontSize = 12.sp,
                color = Palette.Ink3,
            )
        }
    }
}
