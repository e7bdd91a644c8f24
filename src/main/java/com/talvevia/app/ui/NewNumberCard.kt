package com.talvevia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.Project
import com.talvevia.app.data.SalesLogic
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * After a call with a number that is no lead yet: name it, pick the project, note what was said and
 * when to follow up, then add it as a lead. Ignoring the number keeps it from being offered again.
 */
@Composable
fun NewNumberCard(
    number: String, summary: String, projects: List<Project>,
    /** Preselected project, used when it is in [projects]; otherwise the first one is. */
    lastProjectId: Int?,
    busy: Boolean, error: String?,
    onSave: (name: String, projectId: Int?, note: String, at: Long?) -> Unit,
    onIgnore: () -> Unit,
    onClose: () -> Unit,
) {
    var name by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    val projectId = remember {
        mutableStateOf(lastProjectId?.takeIf { id -> projects.any { it.id == id } } ?: projects.firstOrNull()?.id)
    }
    val follow = remember { mutableStateOf(SalesLogic.FollowUp.None) }

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp).padding(top = 12.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(number, style = MaterialTheme.typography.titleLarge, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.testTag("popup_number"))
                Text("$summary · Not in your leads yet", color = Palette.muted,
                    style = MaterialTheme.typography.bodyMedium)
            }
            IconButton(onClick = onClose, modifier = Modifier.testTag("popup_close")) {
                Icon(Icons.Rounded.Close, contentDescription = "Close")
            }
        }
        SoftField(name, { name = it.take(120) }, "Name", Modifier.testTag("popup_name"),
            leadingIcon = { Icon(Icons.Rounded.Person, contentDescription = null) })
        // With a single project there is nothing to choose.
        if (projects.size > 1) {
            SectionLabel("Project")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) { NewNumberCardProjects(projects, projectId) }
        }
        SoftField(note, { note = it.take(2000) }, "What was the call about? (optional)",
            Modifier.testTag("popup_note"), false)
        SectionLabel("Follow up")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) { NewNumberCardFollowUps(follow) }
        if (error != null) {
            Text(error, color = Palette.red, style = MaterialTheme.typography.bodySmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SoftButton("Ignore number", onIgnore, Modifier.weight(1f).testTag("popup_ignore"))
            PrimaryButton(
                text = "Add lead",
                onClick = {
                    onSave(name.trim(), projectId.value, note,
                        SalesLogic.followUpAt(follow.value, LocalDateTime.now(), ZoneId.systemDefault()))
                },
                modifier = Modifier.weight(1.3f).testTag("popup_add"),
                enabled = name.isNotBlank(), loading = busy,
            )
        }
    }
}
