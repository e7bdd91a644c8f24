package com.talvevia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.CapiQuick
import com.talvevia.app.data.CapiStatus
import com.talvevia.app.data.MetaForm
import com.talvevia.app.data.MetaLogic
import com.talvevia.app.data.MetaOverview
import com.talvevia.app.data.MetaPageForm
import com.talvevia.app.data.SourceCatalog

/**
 * The Facebook & Instagram lead-ads sheet body: connect Facebook, then pick the Page and one of
 * its instant forms, which adds it to this project.
 *
 * States: not configured → a note; loading → spinner; connect error → retry; not connected →
 * connect button; connected without Pages → a banner; otherwise Page pills + forms.
 */
@Composable
fun FacebookSheetContent(
    kind: Int,
    projectName: String,
    meta: MetaOverview?,
    connectError: String?,
    formPage: Pair<String, List<MetaPageForm>>?,
    formsError: String?,
    busy: Boolean,
    onRetry: () -> Unit,
    onConnect: () -> Unit,
    onPickPage: (String) -> Unit,
    onAddForm: (String, MetaPageForm, Int, Boolean) -> Unit,
    onSync: (MetaForm) -> Unit,
    onActive: (MetaForm, Boolean) -> Unit,
    onRemove: (MetaForm) -> Unit,
    capi: CapiStatus? = null,
    capiNeeds: CapiQuick? = null,
    capiBusy: Boolean = false,
    onCapiTurnOn: (dataset: String, token: String, testMode: Boolean, testCode: String, enable: Boolean) -> Unit = { _, _, _, _, _ -> },
    onCapiCheck: () -> Unit = {},
    onCapiEnabled: (Boolean) -> Unit = {},
) {
    // Plain remember: the selection, the tapped form and the form pending removal are lost if the
    // composition is recreated, and the first-Page effect picks a Page again.
    var selectedPage by remember { mutableStateOf<String?>(null) }
    var chosenForm by remember { mutableStateOf<MetaPageForm?>(null) }
    var removingForm by remember { mutableStateOf<MetaForm?>(null) }

    // Empty while the overview is loading or failed, so the effects below see no Pages and change
    // nothing.
    val pages = meta?.pages ?: emptyList()

    // Select the first Page when none (or one that is no longer listed) is selected.
    // Keyed on the connection state and the page IDs.
    val connected = meta?.connected
    val pageIds = pages.map { it.pageId }
    // The keys compare by value, so a new but equal list of IDs on recomposition does not restart
    // the effect. It runs again only when connection state or the set and order of Page IDs
    // changes.
    LaunchedEffect(connected, pageIds) {
        // Runs when nothing is selected (a null selection makes the let yield null, which is !=
        // false) or when the selected ID is no longer among the Pages. A choice that is still
        // listed is kept.
        if (meta?.connected == true && pages.isNotEmpty() && selectedPage?.let { id -> pages.none { p -> p.pageId == id } } != false) {
            selectedPage = pages.first().pageId
        }
    }

    // Ask for the selected Page's forms whenever the selection changes.
    LaunchedEffect(selectedPage) { selectedPage?.let { id -> onPickPage(id) } }

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 28.dp).testTag("facebook_sheet"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Header: the brand mark + where the leads land.
        Row(verticalAlignment = Alignment.CenterVertically) {
            SourceBadge(SourceCatalog.of("facebook"), size = 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text("Facebook & Instagram", style = MaterialTheme.typography.titleLarge)
                // One line only; a long project name is cut with an ellipsis so the header keeps
                // its height.
                Text("Lead Ads instant forms → $projectName", style = MaterialTheme.typography.bodySmall, color = Palette.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }

        when {
            // The overview failed to load: show the error and offer a retry.
            meta == null && connectError != null -> {
                FbBanner(connectError)
                SoftButton("Try again", onClick = onRetry, modifier = Modifier.fillMaxWidth().testTag("facebook_retry"))
            }
            // Placed after the error branch: with no overview and no error, the overview is still
            // loading.
            meta == null -> Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(26.dp), color = Palette.black, strokeWidth = 2.dp)
            }
            // Checked before the connection state, so an unconfigured setup never offers a connect
            // button, even with an account on file.
            !meta.configured -> {
                // Lead ads are not set up, so there is no connect button.
                Text(
                    "Facebook lead ads are not set up yet. Ask Brightdesk support to add the Meta app. Until then, connect the Google Sheet your lead ads fill.",
                    color = Palette.muted,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.testTag("facebook_not_configured"),
                )
            }
            !meta.connected -> {
                meta.account?.let { FbBanner(MetaLogic.accountLine(it)) }
                // What happens next, in three steps.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FbStep(1, "Log in to Facebook and allow Brightdesk to read your Pages' lead forms.")
                    FbStep(2, "Come back here and pick the Page and the form.")
                    FbStep(3, "New leads arrive in seconds, with an alert to the right person.")
                }
                // A stored account with no live connection reads as a reconnect rather than a
                // first connect.
                PrimaryButton(
                    if (meta.account == null) "Connect Facebook" else "Reconnect Facebook",
                    onClick = onConnect,
                    modifier = Modifier.fillMaxWidth().testTag("facebook_connect"),
                    loading = busy,
                )
                // Who is allowed to connect.
                Text(
                    "Only the owner or an admin can connect Facebook. It's done once for the whole team.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Palette.faint,
                )
            }
            else -> {
                // Connected: show which account.
                val account = meta.account!!
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color(0xFFE9F7EF)).padding(horizontal = 14.dp, vertical = 12.dp).testTag("facebook_connected"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.Check, null, Modifier.size(18.dp), tint = Palette.green)
                    Spacer(Modifier.width(10.dp))
                    Text(MetaLogic.accountLine(account), style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        "Reconnect",
                        style = MaterialTheme.typography.labelMedium,
                        color = Palette.muted,
                        modifier = Modifier.clip(CircleShape).bounceClick(onClick = onConnect).padding(horizontal = 8.dp, vertical = 4.dp).testTag("facebook_reconnect"),
                    )
                }

                val connectedForms = meta.formsOf(kind)

                // Pixel + Conversions API card; renders nothing when [capi] is null.
                val capiCard: @Composable () -> Unit = {
                    capi?.let { status ->
                        CapiSection(status, capiNeeds, capiBusy, onCapiTurnOn, onCapiCheck, onCapiEnabled)
                    }
                }

                // Forms already sending leads to this project.
                if (connectedForms.isNotEmpty()) {
                    // The count matches the rows drawn below, one row per connected form of this
                    // kind.
                    SectionLabel("Sending leads here · ${connectedForms.size}")
                    connectedForms.forEach { f ->
                        ConnectedFormRow(f, busy, { onSync(f) }, { onActive(f, it) }, { removingForm = f })
                    }
                    // With connected forms, the CAPI card sits directly under them. Otherwise it
                    // is drawn at the bottom, so it appears exactly once either way.
                    capiCard()
                }

                // The heading changes once at least one form is connected, because the list below
                // then adds to existing forms.
                SectionLabel(if (connectedForms.isEmpty()) "Pick the Page and its form" else "Add another form")

                if (pages.isEmpty()) {
                    FbBanner(
                        "No Pages found for ${account.name}. Make sure this Facebook account is an admin of the Page, then reconnect and allow the Page.",
                    )
                } else {
                    // Page pills, scrolling sideways.
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Tapping the pill that is already selected leaves the selection
                        // unchanged, so the forms are not requested again.
                        pages.forEach { p ->
                            Pill(
                                label = p.name + if (p.forms > 0) " · ${p.forms}" else "",
                                selected = selectedPage == p.pageId,
                                onClick = { selectedPage = p.pageId },
                                modifier = Modifier.testTag("facebook_page_${p.pageId}"),
                            )
                        }
                    }

                    // Null on the first frame, before the selection effect has run, and whenever
                    // the selection is not among the Pages. Then no Page error banner is shown.
                    val page = pages.firstOrNull { it.pageId == selectedPage }
                    page?.lastError?.let { FbBanner(it) }

                    // Only use forms fetched for the selected Page.
                    val forms = formPage?.takeIf { it.first == selectedPage }?.second
                    when {
                        // The error is shown only while there are no forms for the selected Page.
                        // Once matching forms are held, any error is ignored.
                        formsError != null && forms == null -> FbBanner(formsError)
                        forms == null -> Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(22.dp), color = Palette.black, strokeWidth = 2.dp)
                        }
                        forms.isEmpty() -> Text(
                            "This Page has no instant forms yet. Create one in Meta Ads Manager (a Lead ad), then come back.",
                            color = Palette.muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        else -> SoftCard(Modifier.fillMaxWidth(), padding = 6.dp, color = Palette.surface, elevation = 0.dp) {
                            // Tapping is disabled while busy, so a second add dialog cannot open
                            // during a pending action. These are candidate forms, so none is
                            // marked connected.
                            forms.forEach { f ->
                                MetaFormRow(
                                    form = f,
                                    connected = false,
                                    enabled = !busy,
                                    onClick = { chosenForm = f },
                                    modifier = Modifier.testTag("facebook_form_${f.id}"),
                                )
                            }
                        }
                    }
                }

                // How form answers are matched to lead fields.
                Text(
                    "Questions are matched to name, phone, email, city and fields with the same name. Change the matching in the web app's Facebook tab.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Palette.faint,
                )

                // With no connected forms, the CAPI card goes at the bottom.
                if (connectedForms.isEmpty()) capiCard()
            }
        }
    }

    // Add-form dialog for the tapped form.
    chosenForm?.let { form ->
        AddFormDialog(
            form,
            projectName,
            busy,
            { chosenForm = null },
        ) { sheetId, hasHeaders ->
            chosenForm = null
            // The Page is read when the dialog is confirmed, not when the form was tapped. If no
            // Page is selected by then, nothing is added.
            selectedPage?.let { pid -> onAddForm(pid, form, sheetId, hasHeaders) }
        }
    }

    // Disconnecting a form is confirmed first.
    removingForm?.let { f ->
        AlertDialog(
            onDismissRequest = { removingForm = null },
            shape = cardShape,
            containerColor = Palette.white,
            title = { Text("Disconnect ${f.name}?") },
            text = { Text("Leads for this form will stop saving to this project. You can connect it again any time.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        removingForm = null
                        onRemove(f)
                    },
                    modifier = Modifier.testTag("facebook_confirm_remove"),
                ) { Text("Disconnect", color = Palette.black) }
            },
            dismissButton = { TextButton(onClick = { removingForm = null }) { Text("Cancel") } },
        )
    }
}
