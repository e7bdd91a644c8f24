package com.talvevia.app.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.AppViewModel

// Screen listing one project's lead sources, with the source and Facebook bottom sheets.

@Composable
fun LeadSourcesScreen(model: AppViewModel, projectId: Int, sourcesLoading: Boolean) {
    // System back pops the same way as the toolbar back button.
    BackHandler { model.pop() }
    // If the project is gone, pop from inside an effect so navigation runs once, not on every
    // recomposition, and return early so nothing below reads a missing project.
    val project = model.project(projectId) ?: run { LaunchedEffect(Unit) { model.pop() }; return }
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The confirmation message names what was copied, e.g. "Link copied" for the label "Link".
    fun copy(label: String, text: String) { clipboard.setText(AnnotatedString(text)); model.setMessage("$label copied") }
    fun shareText(text: String) { context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Share")) }
    fun openWeb(url: String) { CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url)) }

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { model.pop() }) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") }
            Column(Modifier.weight(1f)) {
                Text("Lead sources", style = MaterialTheme.typography.titleLarge)
                Text(project.name, style = MaterialTheme.typography.bodySmall, color = Palette.Muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The safe call keeps sources null while leadSources is unloaded, so the content can tell
        // "not loaded" apart from an empty list.
        LeadSourcesContent(
            project = project,
            connections = project.connections,
            sources = model.leadSources?.filter { it.projectId == projectId },
            sourcesLoading = sourcesLoading,
            sourceBusy = model.sourceBusy,
            onAdd = { kind ->
                when (kind) {
                    "sheets" -> model.startSetup(projectId)
                    "facebook" -> model.openFacebook(projectId)
                    else -> {
                        // Kinds other than sheets and facebook reuse an existing source of the
                        // same kind in this project, opening the first match instead of adding a
                        // duplicate.
                        val existing = model.leadSources.orEmpty().filter { it.projectId == projectId && it.kind == kind }
                        if (existing.isNotEmpty()) model.setOpenSource(existing.first()) else model.addSource(projectId, kind)
                    }
                }
            },
            onOpenSource = { model.setOpenSource(it) },
            onConfigureTelegram = { model.openProjectSettings(projectId) },
            onConfigureFacebook = { model.openFacebook(projectId) },
            onSetUpSheets = { model.openProject(projectId) },
            modifier = Modifier.weight(1f),
            metaAccountName = model.meta?.takeIf { it.connected }?.account?.name,
        )
    }

    // The sheet stays up while openSource is non-null; dismissing clears it, which removes the
    // sheet.
    model.openSource?.let { src ->
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // skipPartiallyExpanded opens the sheet fully expanded, with no half-height stop.
        ModalBottomSheet(onDismissRequest = { model.setOpenSource(null) }, sheetState = sheetState, shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp), containerColor = Palette.White, dragHandle = { BottomSheetDefaults.DragHandle() }) {
            // Reconnect closes this sheet before adding a new source of the same kind, so the old
            // sheet does not stay open over the new one.
            SourceSheetContent(
                src = src,
                busy = model.sourceBusy,
                onCopy = ::copy,
                onShare = ::shareText,
                onOpenWeb = ::openWeb,
                onTestLead = { model.sendTestLead(src) },
                onSetActive = { active -> model.setSourceActive(src, active) },
                onRemove = { model.removeSource(src) },
                onReconnect = { model.setOpenSource(null); model.addSource(projectId, src.kind) },
            )
        }
    }

    // The Facebook sheet shows only when facebookFor matches this project; a value set for another
    // project shows nothing here.
    model.facebookFor?.takeIf { it == projectId }?.let {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(onDismissRequest = { model.setFacebookFor(null) }, sheetState = sheetState, shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp), containerColor = Palette.White, dragHandle = { BottomSheetDefaults.DragHandle() }) {
            // CAPI state is passed only when it belongs to this project; otherwise capi is null.
            FacebookSheetContent(
                projectId = projectId,
                projectName = project.name,
                meta = model.meta,
                metaError = model.metaError,
                pageForms = model.metaPageForms,
                formsError = model.metaPageFormsError,
                busy = model.metaBusy,
                onRefresh = { model.loadMeta() },
                onConnect = { model.connectFacebook(projectId) { url -> openWeb(url) } },
                onLoadForms = { pageId -> model.loadPageForms(pageId) },
                onConnectForm = { pageId, form, pageToken, leadgen -> model.connectMetaForm(projectId, pageId, form, pageToken, leadgen) },
                onSyncForm = { f -> model.syncMetaForm(f) },
                onSetActive = { f, active -> model.setMetaFormActive(f, active) },
                onRemove = { f -> model.removeMetaForm(f) },
                capi = model.capi?.takeIf { it.first == projectId }?.second,
                capiNeeds = model.capiNeeds,
                capiBusy = model.capiBusy,
                onCapiTurnOn = { dataset, token, forward, testCode, enabled -> model.capiTurnOn(projectId, dataset, token, forward, testCode, enabled) },
                onCapiCheck = { model.capiCheck(projectId) },
                onCapiSetEnabled = { enabled -> model.capiSetEnabled(projectId, enabled) },
            )
        }
    }
}
