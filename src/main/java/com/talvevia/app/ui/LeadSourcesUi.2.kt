package com.talvevia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.LeadSource
import com.talvevia.app.data.Project
import com.talvevia.app.data.ProjectConnection
import com.talvevia.app.data.SourceCatalog

// Lead sources screen: optional welcome card, the connected-sources summary and
// the grouped source tiles.
@Composable
fun LeadSourcesContent(
    project: Project,
    sheets: List<ProjectConnection>,
    leadSources: List<LeadSource>?,
    showWelcome: Boolean,
    pickMode: Boolean,
    onPick: (String) -> Unit,
    onOpenSource: (LeadSource) -> Unit,
    onManageSheets: () -> Unit,
    onManageFacebook: () -> Unit,
    onLater: () -> Unit,
    modifier: Modifier = Modifier,
    facebookAccount: String? = null) {

    // Only the first source of kind "facebook" counts; with none it is 0.
    val facebookCount = project.sources.firstOrNull { it.kind == "facebook" }?.count ?: 0
    // A null list means still loading; it counts as empty here but stays distinct for the skeleton
    // check below.
    val sources = leadSources ?: emptyList()
    // For example, 2 Facebook, 1 sheet and 0 other sources gives 3, which decides both the summary
    // and the picker heading.
    val totalConnected = facebookCount + sheets.size + sources.size

    Column(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp).testTag("lead_sources"),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {

        // ── Welcome card ──
        if (showWelcome) {
            SoftCard(Modifier.fillMaxWidth().testTag("sources_welcome"), color = Palette.picked, elevation = 0.dp) {
                Text("${project.name} is ready", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(2.dp))
                Text("Where do its leads come from? Pick one or more.", color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                Text("I'll do this later",
                    modifier = Modifier.clip(CircleShape).bounceClick(haptic = false, onClick = onLater).padding(vertical = 4.dp).testTag("sources_later"),
                    color = Palette.pickedInk, style = MaterialTheme.typography.labelLarge)
            }
        }

        // ── Connected ──
        if (totalConnected > 0) {
            SectionLabel("Connected · $totalConnected")
            SoftCard(Modifier.fillMaxWidth(), contentSpacing = 6.dp) {
                ConnectedSources(facebookCount, onManageFacebook, sheets, onManageSheets, sources, onOpenSource)
            }
        } else if (leadSources == null) {
            SkeletonCard()
        }

        // ── Source picker ──
        Column {
            Text(
                if (totalConnected > 0) "Add another lead source" else "Choose where the leads come from",
                style = MaterialTheme.typography.titleMedium)
        }

        SourceCatalog.groups.forEach { (group, label) ->
            SectionLabel(label)
            // A kind whose group is not in SourceCatalog.groups never gets a tile.
            SourceCatalog.all.filter { it.group == group }.forEach { kind ->
                val account = if (kind.key == "facebook" && facebookAccount != null && facebookCount == 0) "Connected as $facebookAccount · pick a form" else null
                SourceTile(kind, count = countOf(facebookCount, sheets, sources, kind.key), pickMode = pickMode, account = account, onClick = { onPick(kind.key) })
            }
        }

        Spacer(Modifier.height(16.dp))
    }
}
