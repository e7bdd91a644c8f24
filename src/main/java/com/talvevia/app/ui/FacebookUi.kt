/*
 * Renders the Facebook lead-ads sheet for one project, from connecting an account to choosing a
 * Page form, plus a Conversions API card. The caller passes in the overview, the forms fetched for
 * one Page, errors and a busy flag. Every action goes back out through callbacks, and local state
 * only tracks UI choices: the selected Page, the form being added and the form waiting for a
 * disconnect confirmation. Two effects first select a Page and then ask for its forms through
 * onPickPage. The reply arrives as formPage and is drawn only if it belongs to the selected Page.
 * The dialogs are composed after the main column and appear whenever their state holder is
 * non-null.
 */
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
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Switch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.material.icons.rounded.WarningAmber
import com.talvevia.app.data.timeAgo
import androidx.compose.runtime.MutableIntState
import com.talvevia.app.data.CapiDataset

/**
 * The Facebook & Instagram lead-ads sheet body: connect Facebook, then pick the Page and one of
 * its instant forms, which adds it to this project.
 *
 * States: not configured → a note; loading → spinner; connect error → retry; not connected →
 * connect button; connected without Pages → a banner; otherwise Page pills + forms.
 */
@Composable
fun FacebookSheetContent(
    projectId: Int,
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
    onCapiTurnOn: (datasetId: String, datasetName: String?, createDataset: Boolean, events: String, forOthers: Boolean) -> Unit = { _, _, _, _, _ -> },
    onCapiCheck: () -> Unit = {},
    onCapiEnabled: (Boolean) -> Unit = {},
) {
    // Page ID of the highlighted pill; it stays null until the first effect below picks one, and
    // it lives only while this composable does.
    var selectedPage by remember { mutableStateOf<String?>(null) }
    // The form is kept as a MutableState object, not only as a delegate, because it is passed
    // whole to FacebookSheetFormsContent below so a tap there can record the form. chosenForm
    // reads and clears the same state here.
    val chosen = remember { mutableStateOf<MetaPageForm?>(null) }
    var chosenForm by chosen
    // Non-null while the disconnect confirmation is open; setting it is all the Disconnect button
    // of a row does.
    var removingForm by remember { mutableStateOf<MetaForm?>(null) }

    // A null overview, whether still loading or failed, counts as having no Pages.
    val pages = meta?.pages ?: emptyList()

    // Select the first Page when none (or one that is no longer listed) is selected.
    // Keyed on the connection state and the page IDs.
    val connected = meta?.connected
    // Keying on the ID list rather than on the Page objects reruns the effect only when the set or
    // order of IDs changes. List equality is by content, so an equal new list does not restart it.
    val pageIds = pages.map { it.pageId }
    LaunchedEffect(connected, pageIds) {
        // The let-expression is null when nothing is selected and true when the selected ID is
        // gone; both differ from false and trigger a reset. Example: with "p2" selected and Pages
        // now [p1, p3], none() gives true, so p1 is selected; with "p1" still listed it gives
        // false and the choice stays.
        if (meta?.connected == true && pages.isNotEmpty() && selectedPage?.let { id -> pages.none { p -> p.pageId == id } } != false) {
            // Changing selectedPage restarts the next effect, which requests this Page's forms
            // through onPickPage.
            selectedPage = pages.first().pageId
        }
    }

    // Ask for the selected Page's forms whenever the selection changes.
    LaunchedEffect(selectedPage) { selectedPage?.let { id -> onPickPage(id) } }

    // The padding comes after verticalScroll, so it belongs to the scrolled content and the bottom
    // 28.dp is reached only at the end of the scroll.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 28.dp).testTag("facebook_sheet"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Header: the brand mark + where the leads land.
        Row(verticalAlignment = Alignment.CenterVertically) {
            SourceBadge(SourceCatalog.of("facebook"), size = 44.dp)
            Spacer(Modifier.width(12.dp))
            // The weight gives the titles the width left over beside the badge, so a long project
            // name is cut with an ellipsis instead of widening the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text("Facebook & Instagram", style = MaterialTheme.typography.titleLarge)
                Text("Lead Ads instant forms → $projectName", style = MaterialTheme.typography.bodySmall, color = Palette.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }

        when {
            // The overview failed to load: show the error and offer a retry.
            meta == null && connectError != null -> {
                // This branch must come before the plain null check below; otherwise a failed load
                // would show a spinner forever instead of the error and a retry.
                FbBanner(connectError)
                SoftButton("Try again", onClick = onRetry, modifier = Modifier.fillMaxWidth().testTag("facebook_retry"))
            }
            // A null overview with no error means the load is still in progress.
            meta == null -> Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(26.dp), color = Palette.black, strokeWidth = 2.dp)
            }
            // From here on meta is non-null, because both null cases were handled above.
            !meta.configured -> {
                // Lead ads are not set up, so there is no connect button.
                Text(
                    "Facebook lead ads are not set up yet. Ask TalveVia support to add the Meta app. Until then, connect the Google Sheet your lead ads fill.",
                    color = Palette.muted,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.testTag("facebook_not_configured"),
                )
            }
            // Configured but not connected: if an account is already known, its line is shown as a
            // banner and the button reads Reconnect instead of Connect.
            !meta.connected -> {
                meta.account?.let { FbBanner(MetaLogic.accountLine(it)) }
                // What happens next, in three steps.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FbStep(1, "Log in to Facebook and allow TalveVia to read your Pages' lead forms.")
                    FbStep(2, "Come back here and pick the Page and the form.")
                    FbStep(3, "New leads arrive in seconds, with an alert to the right person.")
                }
                // The same busy flag shows the loading state while the caller works through
                // onConnect.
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
                // This branch is reached only when meta.connected is true, and it asserts that an
                // account exists. That account drives both this line and the no-Pages message.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color(0xFFE9F7EF)).padding(horizontal = 14.dp, vertical = 12.dp).testTag("facebook_connected"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.Check, null, Modifier.size(18.dp), tint = Palette.green)
                    Spacer(Modifier.width(10.dp))
                    // The weight lets the account line shrink and end in an ellipsis, so the
                    // Reconnect link keeps its full width.
                    Text(MetaLogic.accountLine(account), style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Tapping Reconnect calls the same onConnect as the Connect button of the
                    // not-connected state.
                    Text(
                        "Reconnect",
                        style = MaterialTheme.typography.labelMedium,
                        color = Palette.muted,
                        modifier = Modifier.clip(CircleShape).bounceClick(onClick = onConnect).padding(horizontal = 8.dp, vertical = 4.dp).testTag("facebook_reconnect"),
                    )
                }

                // The overview's forms for this project; the same list gives both the section
                // count and the rows below.
                val connectedForms = meta.formsOf(projectId)

                // Pixel + Conversions API card; renders nothing when [capi] is null.
                val capiCard: @Composable () -> Unit = {
                    capi?.let { status ->
                        CapiSection(status, capiNeeds, capiBusy, onCapiTurnOn, onCapiCheck, onCapiEnabled)
                    }
                }

                // Forms already sending leads to this project.
                if (connectedForms.isNotEmpty()) {
                    // The count matches the rows drawn below, one row per connected form of this
                    // project.
                    SectionLabel("Sending leads here · ${connectedForms.size}")
                    // Each row's lambdas capture their own form. Disconnect only opens the
                    // confirmation dialog through removingForm, while sync and the active switch
                    // are passed straight to the caller.
                    connectedForms.forEach { f ->
                        ConnectedFormRow(f, busy, { onSync(f) }, { onActive(f, it) }, { removingForm = f })
                    }
                    // The CAPI card sits after the connected forms when there are any. The bottom
                    // call covers the opposite condition, so the card is drawn exactly once.
                    capiCard()
                }

                // The heading depends only on whether this project already has forms, not on
                // whether any Pages exist.
                SectionLabel(if (connectedForms.isEmpty()) "Pick the Page and its form" else "Add another form")

                // Connected, but the overview lists no Pages for the account; the pills and the
                // form list are replaced by a banner.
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
                        // A form count is added only when it is positive. Example: name "Shop"
                        // with 3 forms gives "Shop · 3", and with 0 forms it gives just "Shop".
                        pages.forEach { p ->
                            Pill(
                                label = p.name + if (p.forms > 0) " · ${p.forms}" else "",
                                selected = selectedPage == p.pageId,
                                onClick = { selectedPage = p.pageId },
                                modifier = Modifier.testTag("facebook_page_${p.pageId}"),
                            )
                        }
                    }

                    // Can be null for one frame, until the effect above has selected a Page.
                    val page = pages.firstOrNull { it.pageId == selectedPage }
                    // A Page-level error is shown above the form list, whatever state the forms
                    // are in.
                    page?.lastError?.let { FbBanner(it) }

                    // Only use forms fetched for the selected Page.
                    val forms = formPage?.takeIf { it.first == selectedPage }?.second
                    // formPage carries a Page ID and its forms, and it is used only when that ID
                    // matches the selection. After switching pills, the previous Page's forms turn
                    // into null here, which shows the spinner until the caller delivers the new
                    // list.
                    when {
                        // An error is shown only when no forms for the selected Page are
                        // available; once matching forms exist they win over a leftover error.
                        formsError != null && forms == null -> FbBanner(formsError)
                        // No matching forms and no error means the forms are still being fetched.
                        forms == null -> Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(22.dp), color = Palette.black, strokeWidth = 2.dp)
                        }
                        // The fetch succeeded but returned an empty list, which is treated
                        // differently from the loading state.
                        forms.isEmpty() -> Text(
                            "This Page has no instant forms yet. Create one in Meta Ads Manager (a Lead ad), then come back.",
                            color = Palette.muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        else -> SoftCard(Modifier.fillMaxWidth(), padding = 6.dp, color = Palette.surface, elevation = 0.dp) {
                            // Connect is greyed while busy, and a tap only records the chosen
                            // form, which opens the add dialog below.
                            FacebookSheetFormsContent(forms, projectId, busy, chosen)(this)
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
        ) { days, notify ->
            chosenForm = null
            // The Page is read at confirm time, and chosenForm is cleared first so the dialog
            // closes. If no Page is selected, the dialog closes and onAddForm is not called.
            selectedPage?.let { pid -> onAddForm(pid, form, days, notify) }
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

// Accessors for the state holders of the Facebook sheet.
private var MutableState<String>.text: String
    get() = value
    set(value) {
        // Writes go straight to value, so assigning through this property triggers recomposition
        // just as a direct value assignment does.
        this.value = value
    }

/**
 * Property-style alias for a nullable Page-form holder; reads and writes pass through to value.
 */
private var MutableState<MetaPageForm?>.page: MetaPageForm?
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Same pass-through alias for a nullable connected-form holder.
 */
private var MutableState<MetaForm?>.form: MetaForm?
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Stores the form through the form property above, so observers of this state recompose.
 */
private fun MutableState<MetaForm?>.select(form: MetaForm) {
    this.form = form
}


/**
 * Card for one form already connected to this project: its name, a MetaLogic summary line, an
 * active switch, and Sync and Disconnect buttons. Each action is passed to the caller through a
 * lambda that the caller has already bound to this form.
 */
@Composable
private fun ConnectedFormRow(form: MetaForm, busy: Boolean, onSync: () -> Unit, onActive: (Boolean) -> Unit, onRemove: () -> Unit) {
    SoftCard(
        modifier = Modifier.fillMaxWidth().testTag("facebook_form_${form.id}"),
        padding = 14.dp,
        color = Palette.surface,
        elevation = 0.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight keeps the switch pinned to the right edge while long names and summaries
            // end in an ellipsis.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(form.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The summary turns red whenever the form has a lastError and may use two lines
                // before it is cut.
                Text(
                    MetaLogic.formLine(form),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (form.lastError != null) Palette.red else Palette.muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The switch is controlled: it shows form.active as passed in and only reports taps,
            // so it flips only once the caller supplies an updated form.
            Switch(form.active, onActive, modifier = Modifier.testTag("facebook_form_active_${form.id}"), colors = blackSwitch())
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Sync is disabled while busy. Disconnect takes no enabled argument, because it only
            // opens the confirmation dialog.
            SoftButton(
                text = "Sync now",
                onClick = onSync,
                enabled = !busy,
                modifier = Modifier.weight(1f).testTag("facebook_sync_${form.id}"),
                leadingIcon = { Icon(Icons.Rounded.Refresh, contentDescription = null) },
            )
            SoftButton(
                text = "Disconnect",
                onClick = onRemove,
                modifier = Modifier.weight(1f).testTag("facebook_remove_${form.id}"),
                outlined = true,
            )
        }
    }
}

/**
 * Draws one row of a Facebook page form, with its name, summary line and connect state.
 */
@Composable
internal fun PageFormRow(
    form: MetaPageForm,
    connectedProjectId: Int,
    connecting: Boolean,
    onConnect: () -> Unit,
) {
    // connectedProjectId is nullable; a form connected nowhere compares unequal to this project,
    // so isConnected is false for it.
    val isConnected = form.connectedProjectId == connectedProjectId
    // Three cases follow from these two flags: connected here shows a badge, connected nowhere
    // shows Connect, and connected to another project shows only the detail text.
    val isElsewhere = form.connectedProjectId != null && !isConnected
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp)
            .testTag("facebook_page_form_${form.formId}"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(form.name, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.titleSmall)
            // listOfNotNull drops the parts that do not apply. Example: 1 lead and archived gives
            // "1 lead on Facebook · Archived", and 0 leads gives "0 leads on Facebook", since only
            // exactly 1 is singular.
            val detail = listOfNotNull(
                form.leadsCount?.let { "$it lead${if (it == 1) "" else "s"} on Facebook" },
                if (form.archived) "Archived" else null,
                if (isElsewhere) "Sends to ${form.connectedProjectName ?: "another project"}" else null,
            )
            // When no part applies, the second line is left out entirely instead of drawing an
            // empty text.
            if (detail.isNotEmpty()) {
                Text(detail.joinToString(" · "), color = Palette.muted, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.width(8.dp))
        // This when has no branch for a form that sends elsewhere, so nothing is drawn on the
        // right for it.
        when {
            isConnected -> {
                Row(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Color(0xFFE3F6EA))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Rounded.Check,
                        null,
                        modifier = Modifier.size(14.dp),
                        tint = Palette.green,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("Connected", color = Palette.green, style = MaterialTheme.typography.labelMedium)
                }
            }

            // With isConnected already handled, !isElsewhere here means the form is not connected
            // to any project.
            !isElsewhere -> {
                // While connecting, the pill gets the faint background and bounceClick receives
                // false as its first argument.
                val canClick = !connecting
                Text(
                    text = "Connect",
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (canClick) Palette.black else Palette.faint)
                        .bounceClick(canClick, false, onConnect)
                        .padding(horizontal = 14.dp, vertical = 7.dp)
                        .testTag("facebook_add_${form.formId}"),
                    color = Palette.white,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * Part of the Facebook connection UI: the dialog that adds a form, with its
 * import-window choices, a notify switch, and the confirm and dismiss buttons.
 */
@Composable
private fun AddFormDialog(
    form: MetaPageForm,
    projectName: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConnect: (days: Int, notify: Boolean) -> Unit,
) {
    // The default is 30 days, and alerts start on. The dialog leaves composition when chosenForm
    // is cleared, so these values reset each time it opens.
    var days by remember { mutableIntStateOf(30) }
    var notify by remember { mutableStateOf(true) }
    // Dismissing calls the caller's onDismiss, which clears chosenForm and removes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Palette.white,
        shape = cardShape,
        title = { Text("Connect ${form.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "New leads from this form go to $projectName.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text("Bring in earlier leads", style = MaterialTheme.typography.labelLarge)
                Row(
                    Modifier
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each choice is a pair of a day count and a label, and a pill is selected
                    // when its count equals days. If 30 is not one of the counts, no pill is
                    // highlighted at first.
                    MetaLogic.IMPORT_CHOICES.forEach { (d, label) ->
                        Pill(
                            label,
                            days == d,
                            { days = d },
                            Modifier.testTag("facebook_days_$d"),
                        )
                    }
                }
                // This switch controls alerts only for new leads; the note below says earlier
                // leads arrive without alerts.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Alert the team about new leads",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Switch(
                        checked = notify,
                        onCheckedChange = { notify = it },
                        modifier = Modifier.testTag("facebook_notify"),
                        colors = blackSwitch(),
                    )
                }
                Text(
                    "Earlier leads come in quietly: no alerts, no auto-assign.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Palette.faint,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConnect(days, notify) },
                enabled = !busy,
                modifier = Modifier.testTag("facebook_confirm_add"),
            ) { Text("Connect form") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

// ---- helpers --------------------------------------------------------------

@Composable
private fun FbStep(n: Int, text: String) {
    // The fixed 22.dp number column keeps the step texts lined up whatever the width of the digit.
    Row(verticalAlignment = Alignment.Top) {
        Text("$n.", modifier = Modifier.width(22.dp), color = Palette.faint, style = MaterialTheme.typography.bodyMedium)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Warning row with an icon, used across the sheet for connection, Page, form and CAPI errors as
 * well as account and no-Page notices.
 */
@Composable
private fun FbBanner(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFFDF1F1)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.WarningAmber, null, modifier = Modifier.size(18.dp), tint = Palette.red)
        Spacer(Modifier.width(8.dp))
        Text(text, color = Palette.red, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Card for the Conversions API, in two modes set by status.enabled. When on, it shows the sent
 * events, weekly counts and a connection check. When off, it shows a setup action chosen by
 * quick?.needs. Each setup action calls onTurnOn with a dataset ID, a name, a create flag, the
 * recommended event names joined by commas, and applyAll.
 */
@Composable
fun CapiSection(
    status: CapiStatus,
    quick: CapiQuick?,
    busy: Boolean,
    onTurnOn: (datasetId: String, datasetName: String?, createDataset: Boolean, events: String, forOthers: Boolean) -> Unit,
    onCheck: () -> Unit,
    onEnabled: (Boolean) -> Unit,
) {
    // Accent colour for the subtitle while the API is off.
    val tone = Color(0xFF6D4AE0)
    // Whether the setup should also apply to the user's other projects.
    var applyAll by remember { mutableStateOf(true) }
    // The background switches with status.enabled, so the off state stands out from the on state.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(if (status.enabled) Palette.surface else Color(0xFFF1EDFF))
            .padding(16.dp)
            .testTag("capi_section"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (status.enabled) "Lead progress to Meta" else "Get better leads from your ads",
                    style = MaterialTheme.typography.titleMedium,
                )
                // When on, the subtitle prefers the dataset name and falls back to its ID.
                Text(
                    if (status.enabled) "Sending to " + (status.datasetName ?: status.datasetId)
                    else "Recommended · Conversions API",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (status.enabled) Palette.muted else tone,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The on/off switch appears only once a setup is saved; before that, the setup actions
            // below are the only way to turn it on.
            if (status.saved) {
                Switch(
                    checked = status.enabled, onCheckedChange = onEnabled, enabled = !busy,
                    modifier = Modifier.testTag("capi_switch"), colors = blackSwitch(),
                )
            }
        }
        if (!status.enabled) {
            Text(
                "TalveVia tells Meta which leads became customers, so your ads find more people like them. Only Facebook and Instagram form leads; email and phone are hashed.",
                style = MaterialTheme.typography.bodySmall, color = Palette.muted,
            )
        }
        // Event chips: the sent events when active, the recommended ones otherwise.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
        ) {
            // Event chips: the events actually sent when on, the recommended ones when off.
            val labels = if (status.enabled) status.eventNames() else status.recommendedNames()
            labels.forEach { name ->
                Text(name, style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Palette.white)
                        .padding(horizontal = 10.dp, vertical = 5.dp))
            }
        }
        status.lastError?.let { FbBanner(it) }

        if (status.enabled) {
            // Live counts: sent this week, waiting, and the last successful check.
            val week = status.sent
            // The waiting part appears only for a positive count. Example: sent 12, pending 3 and
            // no lastOkAt gives "12 sent this week · 3 waiting".
            val pend = if (status.pending > 0) " · ${status.pending} waiting" else ""
            // The check part is added only when a last successful check time exists; timeAgo turns
            // it into relative text.
            val ok = status.lastOkAt?.let { " · checked ${timeAgo(it)}" } ?: ""
            Text("$week sent this week$pend$ok", style = MaterialTheme.typography.bodySmall,
                color = Palette.muted, modifier = Modifier.testTag("capi_counts"))
            // Disabled while busy, so a second check cannot start during one in progress.
            SoftButton("Check connection", onClick = onCheck, enabled = !busy,
                modifier = Modifier.fillMaxWidth().testTag("capi_check"))
        } else {
            // A null quick, or any other needs value, takes the plain Turn on path. That path uses
            // the status's own dataset, and a null datasetId becomes an empty string.
            when (quick?.needs) {
                "choice" -> {
                    Text("Which dataset (Pixel) should get the events?", style = MaterialTheme.typography.labelLarge)
                    quick.datasets.forEach { dataset ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Palette.white)
                                .bounceClick(!busy, false) {
                                    // Picks an existing dataset, so the create flag is false.
                                    // Example: recommended names A and B are sent as "A,B".
                                    onTurnOn(dataset.id, dataset.name, false,
                                        status.recommendedNames().joinToString(","), applyAll)
                                }
                                .padding(horizontal = 14.dp, vertical = 12.dp)
                                .testTag("capi_choose_" + dataset.id),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(dataset.name, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f),
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(dataset.adAccount, style = MaterialTheme.typography.bodySmall, color = Palette.muted,
                                maxLines = 1)
                        }
                    }
                }
                "dataset" -> {
                    Text("No dataset (Pixel) yet. TalveVia can make one called “TalveVia CRM” in your ad account.",
                        style = MaterialTheme.typography.bodySmall)
                    // No dataset exists, so this sends an empty ID, a fixed name and a create flag
                    // of true.
                    PrimaryButton("Create and turn on",
                        onClick = {
                            onTurnOn("", "TalveVia CRM", true,
                                status.recommendedNames().joinToString(","), applyAll)
                        },
                        loading = busy, modifier = Modifier.fillMaxWidth().testTag("capi_create"))
                }
                else -> PrimaryButton("Turn on",
                    onClick = {
                        onTurnOn(status.datasetId.orEmpty(), status.datasetName, false,
                            status.recommendedNames().joinToString(","), applyAll)
                    },
                    loading = busy, modifier = Modifier.fillMaxWidth().testTag("capi_turn_on"))
            }
        }

        // Offer to apply the setup to the user's other projects (only while CAPI is off).
        if (!status.enabled && status.othersUnset > 0) {
            // The row is shown only while the API is off and other projects are unset. applyAll
            // starts true, so onTurnOn still receives true when the row is hidden.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Singular only for exactly one: 1 gives "project", 2 gives "projects".
                Text("Also for my ${status.othersUnset} other project" + (if (status.othersUnset == 1) "" else "s"),
                    style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                // The switch only updates applyAll; the value is read later, when a setup action
                // fires.
                Switch(checked = applyAll, onCheckedChange = {
                    applyAll = it
                },
                    modifier = Modifier.testTag("capi_all"), colors = blackSwitch())
            }
        }
    }
}

/**
 * Reads the apply-to-others toggle for the invokeCapi helpers below.
 */
private fun capiToggleValue(state: MutableState<Boolean>) = state.value

/**
 * Writes the toggle through value, which triggers recomposition like any state write.
 */
private fun setCapiToggleValue(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

// The last argument is true only when the toggle is on and some entries are still unset.
private fun invokeCapiDataset(
    action: (String?, String?, Boolean, String?, Boolean) -> Unit,
    dataset: CapiDataset,
    status: CapiStatus,
    setOthers: MutableState<Boolean>,
) = action(dataset.id, dataset.name, false, null, capiToggleValue(setOthers) && status.othersUnset > 0)

/**
 * Asks for a new dataset: no ID or name, create flag true, and the first ad account's first
 * component, which is null when there are no ad accounts.
 */
private fun invokeCapiQuick(
    action: (String?, String?, Boolean, String?, Boolean) -> Unit,
    q: CapiQuick,
    status: CapiStatus,
    setOthers: MutableState<Boolean>,
) = action(null, null, true, q.adAccounts.firstOrNull()?.first, capiToggleValue(setOthers) && status.othersUnset > 0)

/**
 * Neither a dataset nor an ad account is given and the create flag is false; only the final
 * apply-to-others flag varies.
 */
private fun invokeCapiWithoutAccount(
    action: (String?, String?, Boolean, String?, Boolean) -> Unit,
    status: CapiStatus,
    setOthers: MutableState<Boolean>,
) = action(null, null, false, null, capiToggleValue(setOthers) && status.othersUnset > 0)

/**
 * Plain setter for a string holder, written through value.
 */
private fun setFacebookString(state: MutableState<String>, value: String) { state.value = value }

/**
 * Sets or clears a connected-form holder; null clears it.
 */
private fun setFacebookForm(state: MutableState<MetaForm?>, value: MetaForm?) { state.value = value }

/**
 * Sets or clears a Page-form holder; null clears it.
 */
private fun setFacebookPageForm(state: MutableState<MetaPageForm?>, value: MetaPageForm?) { state.value = value }

/**
 * Writes intValue, the primitive field of MutableIntState, which avoids boxing the Int.
 */
private fun setFormDialogInt(state: MutableIntState, value: Int) { state.intValue = value }
