package com.talvevia.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.AppViewModel

// One project's leads: a header (back, name, add lead, settings) over the shared leads pane.
@Composable
fun ProjectLeadsScreen(vm: AppViewModel, projectId: Int) {
    BackHandler { vm.pop() }
    val project = vm.project(projectId) ?: run { LaunchedEffect(Unit) { vm.pop() }; return }
    // The pane lists vm's current project filter, so point it at this project.
    LaunchedEffect(projectId) { if (vm.projectFilter != projectId) vm.selectProject(projectId) }
    var creating by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { vm.pop() }) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") }
            ProjectTile(project.name, project.color, 32.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(project.name, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${project.leadCount} lead${if (project.leadCount == 1) "" else "s"}", style = MaterialTheme.typography.bodySmall, color = Palette.muted)
            }
            if (vm.access.canEditLeads) IconButton(onClick = { creating = true }, Modifier.testTag("add_lead")) { Icon(Icons.Rounded.Add, "Add lead") }
            if (vm.access.canManage) IconButton(onClick = { vm.openProjectSettings(projectId) }, Modifier.testTag("project_settings")) { Icon(Icons.Rounded.Tune, "Project settings") }
        }
        LeadsPane(vm, project, Modifier.weight(1f))
    }
    if (creating) {
        // The form starts on this project; the sheet closes once createLead calls back.
        LeadFormSheet(
            "Add lead", "Add lead", null, project, vm.projects, vm.countryCode, vm.leadBusy,
            { creating = false },
            { pj, n, p, e, cc, f, m -> vm.createLead(pj, n, p, e, cc, f, m) { creating = false } },
        )
    }
}
