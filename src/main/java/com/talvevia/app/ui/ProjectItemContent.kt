/*
 * Builds the per-index row content for a lazy list of projects. Each row reads and writes its
 * expanded flag in the shared map under the project's id, and opening, editing and kanban actions
 * forward that id to the view model.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.Project

internal fun projectItemContent(
    items: List<Project>,
    expanded: SnapshotStateMap<Int, Boolean>,
    ordered: List<Project>,
    owner: Boolean,
    vm: AppViewModel,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val p = items[index]
    val isExp = expanded[p.id] == true
    val basePos = ordered.indexOf(p) + 1
    val cardModifier = Modifier.animateItem().appear(basePos)
    ProjectCard(
        p, owner,
        onOpen = { vm.openProject(p.id) },
        onEdit = { vm.openProjectSettings(p.id) },
        onKanban = { vm.openLeadSources(p.id) },
        modifier = cardModifier,
        expanded = isExp,
        onExpand = { expanded[p.id] = it },
    )
}
