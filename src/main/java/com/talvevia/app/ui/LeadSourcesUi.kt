/*
 * Draws one project's lead-source screen and its two modal bottom sheets from state held in
 * AppViewModel, and sends every tap back to the model as a call. LeadSourcesScreen looks up the
 * project, keeps only that project's lead sources and hands them with callbacks to
 * LeadSourcesContent. LeadSourcesContent shows a connected summary plus one SourceTile per catalog
 * kind, each with a count from leadSourcesContentCountOf. Which sheet is open is not kept locally:
 * the source sheet follows model.openSource and the other sheet follows model.facebookFor, and
 * both close by writing null back. SourceSheetContent gets its copy, share and open actions from
 * the screen's local helpers through the small label functions below it. SourcesLine is a separate
 * one-row summary with a status dot for a project.
 */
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
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import com.talvevia.app.data.LeadSource
import com.talvevia.app.data.Project
import com.talvevia.app.data.ProjectConnection
import com.talvevia.app.data.SourceCatalog
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.ui.graphics.Color
import com.talvevia.app.data.SourceKind
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.talvevia.app.data.timeAgo
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight

// Screen listing one project's lead sources, with the source and Facebook bottom sheets.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LeadSourcesScreen(model: AppViewModel, projectId: Int, fresh: Boolean) {
    // Registered before the project lookup, so system back pops the model's navigation even on the
    // frame where the project is missing.
    BackHandler { model.pop() }
    // When the id no longer resolves, the pop is scheduled in a LaunchedEffect rather than called
    // during composition, and the function returns without drawing anything; the Unit key makes
    // the effect run once for that composition.
    val project = model.project(projectId) ?: run { LaunchedEffect(Unit) { model.pop() }; return }
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The label comes from the caller and forms the message, e.g. labeledUrl passes "Link", so the
    // user sees "Link copied".
    fun copy(label: String, text: String) { clipboard.setText(AnnotatedString(text)); model.setMessage("$label copied") }
    // The ACTION_SEND plain-text intent is wrapped in a chooser titled "Share", so the user picks
    // the receiving app each time.
    fun shareText(text: String) { context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Share")) }
    // Opens the url in a Custom Tab using the composition's context; the string is parsed as
    // given, with no checks here.
    fun openWeb(url: String) { CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url)) }

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { model.pop() }) { LeadSourcesBackIcon() }
            Column(Modifier.weight(1f)) {
                Text("Lead sources", style = MaterialTheme.typography.titleLarge)
                Text(project.name, style = MaterialTheme.typography.bodySmall, color = Palette.Muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Weight 1f lets the scrolling content fill all space below the fixed header row.
        LeadSourcesContent(
            project = project,
            sheets = project.connections,
            leadSources = model.leadSources?.filter { it.projectId == projectId },
            showWelcome = fresh,
            pickMode = model.sourceBusy,
            onPick = { kind ->
                when (kind) {
                    "sheets" -> model.startSetup(projectId)
                    "facebook" -> model.openFacebook(projectId)
                    else -> {
                        // orEmpty makes a tap made before the list has loaded add a new source. If
                        // the project already has two "website" sources, the first one is opened
                        // instead of a third being created; "Add another" in the sheet is the way
                        // to create more.
                        val existing = model.leadSources.orEmpty().filter { it.projectId == projectId && it.kind == kind }
                        if (existing.isNotEmpty()) model.setOpenSource(existing.first()) else model.addSource(projectId, kind)
                    }
                }
            },
            onOpenSource = { model.setOpenSource(it) },
            onManageFacebook = { model.openFacebook(projectId) },
            onManageSheets = { model.openProjectSettings(projectId) },
            onLater = { model.pop() },
            modifier = Modifier.weight(1f),
            facebookAccount = model.meta?.takeIf { it.connected }?.account?.name,
        )
    }

    // The sheet exists while model.openSource is non-null, and dismissing writes null, which
    // removes it on the next recomposition.
    model.openSource?.let { src ->
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(onDismissRequest = { model.setOpenSource(null) }, sheetState = sheetState, shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp), containerColor = Palette.White, dragHandle = { BottomSheetDefaults.DragHandle() }) {
            SourceSheetContent(
                s = src,
                busy = model.sourceBusy,
                onCopy = ::copy,
                onShare = ::shareText,
                onOpen = ::openWeb,
                onTest = { model.sendTestLead(src) },
                onActive = { active -> model.setSourceActive(src, active) },
                onRemove = { model.removeSource(src) },
                onAddAnother = { model.setOpenSource(null); model.addSource(projectId, src.kind) },
            )
        }
    }

    // Shown only when facebookFor matches this screen's project; an id for another project leaves
    // this screen with no sheet.
    model.facebookFor?.takeIf { it == projectId }?.let {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(onDismissRequest = { model.setFacebookFor(null) }, sheetState = sheetState, shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp), containerColor = Palette.White, dragHandle = { BottomSheetDefaults.DragHandle() }) {
            FacebookSheetContent(
                projectId = projectId,
                projectName = project.name,
                meta = model.meta,
                connectError = model.metaError,
                formPage = model.metaPageForms,
                formsError = model.metaPageFormsError,
                busy = model.metaBusy,
                onRetry = { model.loadMeta() },
                onConnect = { model.connectFacebook(projectId) { url -> openWeb(url) } },
                onPickPage = { pageId -> model.loadPageForms(pageId) },
                onAddForm = { pageId, form, importDays, notify -> model.connectMetaForm(projectId, pageId, form, importDays, notify) },
                onSync = { f -> model.syncMetaForm(f) },
                onActive = { f, active -> model.setMetaFormActive(f, active) },
                onRemove = { f -> model.removeMetaForm(f) },
                capi = model.capi?.takeIf { it.first == projectId }?.second,
                capiNeeds = model.capiNeeds,
                capiBusy = model.capiBusy,
                onCapiTurnOn = { datasetId, datasetName, create, events, all -> model.capiTurnOn(projectId, datasetId, datasetName, create, events, all) },
                onCapiCheck = { model.capiCheck(projectId) },
                onCapiEnabled = { enabled -> model.capiSetEnabled(projectId, enabled) },
            )
        }
    }
}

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

    // The "facebook" count comes from the project's own source summary, not from the lead-source
    // list, and is 0 when there is no such entry. Example: 2 from that summary, 1 sheet connection
    // and 3 lead sources give totalConnected 6, shown as "Connected · 6".
    val facebookCount = project.sources.firstOrNull { it.kind == "facebook" }?.count ?: 0
    val sources = leadSources ?: emptyList()
    val totalConnected = facebookCount + sheets.size + sources.size

    Column(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp).testTag("lead_sources"),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {

        // ── Welcome card ──
        if (showWelcome) {
            // Shown only when the caller passes showWelcome; the screen passes its fresh flag.
            SoftCard(Modifier.fillMaxWidth().testTag("sources_welcome"), color = Palette.picked, elevation = 0.dp) {
                Text("${project.name} is ready", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(2.dp))
                Text("Where do its leads come from? Pick one or more.", color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                // "Later" calls onLater, which on the screen pops back out of it.
                Text("I'll do this later",
                    modifier = Modifier.clip(CircleShape).bounceClick(haptic = false, onClick = onLater).padding(vertical = 4.dp).testTag("sources_later"),
                    color = Palette.pickedInk, style = MaterialTheme.typography.labelLarge)
            }
        }

        // ── Connected ──
        if (totalConnected > 0) {
            SectionLabel("Connected · $totalConnected")
            SoftCard(Modifier.fillMaxWidth(), contentSpacing = 6.dp) {
                // Receives the "facebook" count, the sheet connections and the generic sources
                // separately, each with its own manage or open callback.
                LeadSourcesContentSections(facebookCount, onManageFacebook, sheets, onManageSheets, sources, onOpenSource)
            }
        } else if (leadSources == null) {
            // Shown only when nothing is counted yet and the lead-source list is still null. A
            // project with "facebook" or sheet connections skips the skeleton and shows its
            // connected card without waiting for the list.
            SkeletonCard()
        }

        // ── Source picker ──
        Column {
            // The heading switches to "Add another" wording once at least one source is counted.
            Text(
                if (totalConnected > 0) "Add another lead source" else "Choose where the leads come from",
                style = MaterialTheme.typography.titleMedium)
        }

        // Tiles are grouped by iterating SourceCatalog.groups and filtering SourceCatalog.all by
        // group, so a kind whose group is not listed in groups gets no tile.
        SourceCatalog.groups.forEach { (group, label) ->
            SectionLabel(label)
            SourceCatalog.all.filter { it.group == group }.forEach { kind ->
                val account = if (kind.key == "facebook" && facebookAccount != null && facebookCount == 0) "Connected as $facebookAccount · pick a form" else null
                // The green "Connected as …" note appears only on the "facebook" tile, when an
                // account name is known and its count is still 0, prompting the user to pick a
                // form. Tapping any tile passes that kind's key to onPick.
                SourceTile(kind, count = leadSourcesContentCountOf(facebookCount, sheets, sources, kind.key), disabled = pickMode, subline = account, onClick = { onPick(kind.key) })
            }
        }

        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Picks the count source per key: "sheets" counts connections, "facebook" uses the summary count,
 * and any other key counts matching lead sources. Example: key "website" over sources of kinds
 * website, website and google_ads gives 2.
 */
private fun leadSourcesContentCountOf(
    facebookCount: Int,
    connections: List<ProjectConnection>,
    generic: List<LeadSource>,
    key: String,
): Int = when (key) {
    "sheets" -> connections.size
    "facebook" -> facebookCount
    else -> generic.count { it.kind == key }
}

private fun leadSourcesContentKindClick(onOpenKind: (String) -> Unit, k: SourceKind) = onOpenKind(k.key)

/**
 * Card: coloured badge + name + blurb (or a green note) + right-hand state
 * (a green "On" chip or count when connected, or a faint ＋ when not).
 * The card is not clickable while [disabled] is set.
 */
@Composable
private fun SourceTile(
    kind: SourceKind,
    count: Int,
    disabled: Boolean,
    subline: String? = null,
    onClick: () -> Unit,
) {
    // takeUnless turns the handler into null while disabled, which is how the card loses its
    // click.
    SoftCard(
        Modifier.fillMaxWidth().testTag("source_tile_${kind.key}"),
        onClick = onClick.takeUnless { disabled },
        padding = 14.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SourceBadge(kind, size = 42.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    kind.name,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                )
                // A subline, when given, replaces the blurb rather than being added below it.
                if (subline != null)
                    Text(
                        subline, color = Palette.green,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        modifier = Modifier.testTag("source_note_${kind.key}"),
                    )
                else
                    Text(
                        kind.blurb, color = Palette.muted,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    )
            }
            Spacer(Modifier.width(8.dp))
            // 0 shows the faint add icon, 1 shows "On", and 2 or more show the number, e.g. a
            // count of 3 shows "3".
            if (count > 0) {
                Row(
                    Modifier
                        .clip(CircleShape)
                        .background(Color(0xFFE3F6EA))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Rounded.Check, null,
                        Modifier.size(14.dp), tint = Palette.green,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        if (count > 1) "$count" else "On",
                        color = Palette.green,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            } else {
                Icon(
                    Icons.Rounded.Add, contentDescription = "Connect",
                    modifier = Modifier.size(22.dp), tint = Palette.faint,
                )
            }
        }
    }
}

@Composable
internal fun ConnectedRow(
    kind: SourceKind,
    subtitle: String,
    error: String?,
    action: String,
    onAction: () -> Unit,
    tag: String,
    title: String = kind.name,
) {
    // The clip comes before the click and padding modifiers, so the 10dp padding lies inside the
    // rounded, clickable area and a tap anywhere on the row calls onAction.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .bounceClick(onClick = onAction)
                .padding(10.dp)
                .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SourceBadge(kind, 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // An error, when present, replaces the subtitle and is shown in red
            Text(
                error ?: subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = if (error != null) Palette.red else Palette.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The action label is drawn as a chip but has no click of its own; it relies on the
        // row-wide click.
        Text(
            action,
            modifier =
                Modifier
                    .clip(CircleShape)
                    .background(Palette.surface)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelMedium,
            color = Palette.ink,
        )
    }
}

@Composable
fun SourceBadge(
    k: SourceKind,
    size: Dp,
) {
    // Corner radius is 30% of the size: 42dp gives 12.6dp and 36dp gives 10.8dp, so badges keep
    // the same shape at every size.
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.3f))
            .background(Color(k.color)),
        contentAlignment = Alignment.Center,
    ) {
        // Badges longer than two characters drop from 15sp to 11sp so they still fit on one line.
        Text(
            k.badge,
            color = Color.White,
            fontWeight = FontWeight.ExtraBold,
            fontSize = if (k.badge.length > 2) 11.sp else 15.sp,
            maxLines = 1,
        )
    }
}

/** The connected-source sheet: its URL and key to copy, the install steps, a test
 *  lead, funnel health, and removal. */
// One source, described: how it delivers, how to connect it, where it went.
@Composable
fun SourceSheetContent(
    s: LeadSource, busy: Boolean,
    onCopy: (String, String) -> Unit,
    onShare: (String) -> Unit,
    onOpen: (String) -> Unit,
    onTest: () -> Unit, onActive: (Boolean) -> Unit, onRemove: () -> Unit,
    onAddAnother: () -> Unit,
) {
    // The catalog entry for the source's kind supplies the badge, and the kind string also picks
    // the link layout and the install steps below.
    val k = SourceCatalog.of(s.kind)
    // Remembered local state, so the confirm dialog belongs to this sheet's composition and is
    // reset whenever the sheet is rebuilt.
    var confirmRemove by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 24.dp).testTag("source_sheet"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SourceBadge(k, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(s.name, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A count of 1 gives "1 lead" and 0 gives "0 leads"; a missing project name shows
                // as "project".
                Text("→ ${s.projectName ?: "project"} · ${s.leadCount} lead${if (s.leadCount == 1) "" else "s"}",
                    style = MaterialTheme.typography.bodySmall, color = Palette.muted)
            }
        }

        // Both banners can show at once, with the switched-off notice above the last error.
        if (!s.active)
            Banner("Switched off: leads sent now are refused.")
        s.lastError?.let { Banner(it) }

        // A website source gets a shareable form page: its link can be copied,
        // shared or opened. Everything else is a link to paste somewhere.
        if (s.kind == "website" && s.formUrl != null) {
            LinkBox("Form link: share it anywhere", s.formUrl, "source_form_url")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The "Form link" label makes the confirmation read "Form link copied".
                SoftButton("Copy", { labeledFormUrl(onCopy, s) }, leadingIcon = { CopySourceValueIcon() }, modifier = Modifier.weight(1f))
                SoftButton("Share", { formUrlShareAction(onShare, s) }, leadingIcon = { ShareFormLinkIcon() }, modifier = Modifier.weight(1f).testTag("source_share"))
                SoftButton("Open", { formUrlOpenAction(onOpen, s) }, leadingIcon = { OpenFormLinkIcon() }, modifier = Modifier.weight(1f))
            }
        } else {
            // This branch also catches a "website" source whose formUrl is null, which then shows
            // its plain url like any other kind. The label reads "Webhook URL" only for
            // "google_ads".
            LinkBox(if (s.kind == "google_ads") "Webhook URL" else "Link to send leads to", s.url, "source_url")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                SoftButton("Copy link", { labeledUrl(onCopy, s) }, leadingIcon = { CopySourceLinkIcon() }, modifier = Modifier.weight(1f).testTag("source_copy"))
                SoftButton("Share", { urlAction(onShare, s) }, leadingIcon = { ShareSourceLinkIcon() }, modifier = Modifier.weight(1f).testTag("source_share"))
            }

            // The per-source key, for sources whose tool needs a credential too.
            if (s.kind == "google_ads" && s.key != null) {
                // The copy confirmation for this value reads "Key copied".
                LinkBox("Key", s.key, "source_key")
                SoftButton("Copy key", { labeledKey(onCopy, s) }, Modifier.fillMaxWidth(), leadingIcon = { CopySourceValueIcon() })
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("How to connect", style = MaterialTheme.typography.titleMedium)
            // Steps are numbered from 1 with index + 1, and each sits in a 22dp number column so
            // wrapped text lines up. The project name may be null when passed in.
            SourceCatalog.steps(s.kind, s.projectName).forEachIndexed { i, step ->
                Row(verticalAlignment = Alignment.Top) {
                    Text("${i + 1}.", color = Palette.faint, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(22.dp))
                    Text(step, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        // Disabled while the source is switched off. The spinner follows the shared sourceBusy
        // flag, so it also spins while another source operation is running.
        PrimaryButton("Send a test lead", onTest, Modifier.fillMaxWidth().testTag("source_test"), enabled = s.active, loading = busy, leadingIcon = { SendTestLeadIcon() })

        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Receiving leads", style = MaterialTheme.typography.titleSmall)
                // A null lastLeadAt shows "No lead yet"; otherwise the time is given in relative
                // form through timeAgo.
                Text(s.lastLeadAt?.let { "Last lead ${timeAgo(it)}" } ?: "No lead yet", style = MaterialTheme.typography.bodySmall, color = Palette.muted)
            }
            // The switch shows the source's active field and only reports the requested value, so
            // it flips only after the model updates the source.
            Switch(s.active, onActive, Modifier.testTag("source_active"), colors = blackSwitch())
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            SoftButton("Add another", onAddAnother, Modifier.weight(1f), leadingIcon = { AddAnotherSourceIcon() })
            // Only raises the confirm flag; the removal itself runs from the dialog's confirm
            // button.
            SoftButton("Disconnect", { confirmRemove = true }, danger = true, modifier = Modifier.weight(1f).testTag("source_remove"))
        }
    }

    // Confirm clears the flag before calling onRemove, so the dialog closes even if the removal
    // also closes the sheet. Dismissing and Cancel only clear the flag.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text("Disconnect ${s.name}?") },
            text = { Text("Its receive link stops working; the leads it brought stay in the funnel.") },
            confirmButton = { TextButton(onClick = { confirmRemove = false; onRemove() }, modifier = Modifier.testTag("confirm_source_remove")) { with(DisconnectConfirmText) { invoke() } } },
            dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text("Cancel") } },
            shape = cardShape, containerColor = Palette.white,
        )
    }
}

// Handlers used by the source sheet for its flag state and its link and key rows.
private fun readSheetFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeSheetFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun labeledFormUrl(
    function: (String, String) -> Unit,
    source: LeadSource,
) {
    // orEmpty would send an empty string for a null formUrl, though the form buttons are shown
    // only when formUrl is non-null.
    function("Form link", source.formUrl.orEmpty())
}

private fun formUrlShareAction(
    function: (String) -> Unit,
    source: LeadSource,
) {
    function(source.formUrl.orEmpty())
}

private fun formUrlOpenAction(
    function: (String) -> Unit,
    source: LeadSource,
) {
    function(source.formUrl.orEmpty())
}

private fun labeledUrl(
    function: (String, String) -> Unit,
    source: LeadSource,
) {
    // url is used as it is, with no null fallback, because it is the link every non-form source
    // shows.
    function("Link", source.url)
}

private fun urlAction(
    function: (String) -> Unit,
    source: LeadSource,
) {
    function(source.url)
}

private fun labeledKey(
    function: (String, String) -> Unit,
    source: LeadSource,
) {
    // The key copy button is shown only for a non-null key, so the empty-string fallback is not
    // reached from the sheet.
    function("Key", source.key.orEmpty())
}

@androidx.compose.runtime.Composable
private fun LinkBox(label: String, value: String, tag: String) {
    androidx.compose.foundation.layout.Column {
        androidx.compose.material3.Text(
            label,
            color = Palette.muted,
            style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
        )
        androidx.compose.foundation.layout.Spacer(Modifier.height(4.dp))
        androidx.compose.material3.Text(
            value,
            color = Palette.ink,
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall.copy(
                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
            ),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Palette.surface)
                .padding(12.dp)
                .testTag(tag),
        )
    }
}

@androidx.compose.runtime.Composable
private fun Banner(text: String) {
    androidx.compose.foundation.layout.Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFFDF1F1))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.Rounded.WarningAmber,
            contentDescription = null,
            tint = Palette.red,
            modifier = Modifier.size(18.dp),
        )
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        androidx.compose.material3.Text(
            text,
            color = Palette.red,
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
        )
    }
}

@androidx.compose.runtime.Composable
private fun SheetFieldRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    readOnly: Boolean = false,
    placeholder: String = "",
    onCopy: (() -> Unit)? = null,
    onRegenerate: (() -> Unit)? = null,
    onClear: (() -> Unit)? = null,
    fieldTest: String,
    actionTest: String = "",
) {
    androidx.compose.foundation.layout.Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = { androidx.compose.material3.Text(label) },
            placeholder = { androidx.compose.material3.Text(placeholder) },
            modifier = Modifier
                .weight(1f)
                .testTag(fieldTest),
            singleLine = false,
            enabled = !readOnly,
            readOnly = readOnly,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Palette.accentDeep,
                unfocusedBorderColor = Palette.line,
                focusedLabelColor = Palette.accentDeep,
                cursorColor = Palette.accentDeep,
            ),
        )
        if (onCopy != null) {
            TextButton(onClick = onCopy) { androidx.compose.material3.Text("Copy", color = Palette.accentDeep) }
        }
        if (onRegenerate != null) {
            TextButton(onClick = onRegenerate, modifier = Modifier.testTag(actionTest)) {
                androidx.compose.material3.Text("New ID", color = Palette.accent)
            }
        }
        if (onClear != null) {
            TextButton(onClick = onClear) { androidx.compose.material3.Text("Clear", color = Palette.muted) }
        }
    }
}

/**
 * The summary line shown for a project's lead sources, with its status dot
 * and the add action when no source is set yet.
 */
@Composable
fun SourcesLine(p: Project, showAdd: Boolean, onAdd: () -> Unit) {
    // A null summary means the project has no lead source yet, and the row shows a faint dot with
    // "No lead source yet".
    val summary = SourceCatalog.summary(p.sourceSummary)
    // Only the project's connections are checked for lastError.
    val hasError = p.connections.any { it.lastError != null }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(8.dp).clip(CircleShape).background(
                when {
                    summary == null -> Palette.faint
                    hasError -> Palette.red
                    else -> Palette.green
                },
            ),
        )
        Spacer(Modifier.width(8.dp))
        if (summary == null) {
            Text(
                "No lead source yet",
                color = Palette.muted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            // The Add action appears only when the caller asks for it and there is no summary yet.
            if (showAdd) {
                Row(
                    Modifier.clip(CircleShape).bounceClick(onClick = onAdd)
                        .padding(horizontal = 8.dp, vertical = 4.dp).testTag("add_source"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Add", color = Palette.black, style = MaterialTheme.typography.labelMedium)
                    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null,
                        tint = Palette.black, modifier = Modifier.size(16.dp))
                }
            }
        } else {
            // The summary stays on one ellipsized line and turns red together with the dot when a
            // connection has an error.
            Text(
                summary,
                color = if (hasError) Palette.red else Palette.muted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).testTag("sources_line"),
            )
        }
    }
}
