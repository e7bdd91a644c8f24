/*
 * Runs the four-step setup wizard that links a Google Sheet to one project. Step 0 either connects
 * Google or picks a sheet, step 1 maps columns, step 2 sets alerts, and step 3 reports the result.
 * Only the step index and the pasted link text are kept in this file's saveable state. Everything
 * else, including the chosen sheet, worksheets, mappings, the alert toggle and the import counts,
 * is read from and written to AppViewModel. The header arrow, system Back and the bottom buttons
 * all move through the steps by changing that one index, and only the callback handed to
 * connectSheet moves the wizard to step 3.
 */
package com.talvevia.app.ui

import android.Manifest
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.AppViewModel
import com.talvevia.app.linkGoogle
import com.talvevia.app.data.MappingLogic
import com.talvevia.app.data.SheetLinks
import com.talvevia.app.data.SourcePicker

/**
 * Thumb colours are the same in both switch states, so only the track and border show the state:
 * black when checked, one fixed colour shared by track and border when unchecked. NotifyStep uses
 * it for the alerts toggle.
 */
@Composable
fun blackSwitch(): SwitchColors = SwitchDefaults.colors(
    checkedThumbColor = Palette.white,
    checkedTrackColor = Palette.black,
    checkedBorderColor = Palette.black,
    uncheckedThumbColor = Palette.white,
    uncheckedTrackColor = Color(0xFFD5D5DA),
    uncheckedBorderColor = Color(0xFFD5D5DA),
)

/**
 * The sheet setup wizard: connect Google and pick a sheet, map its columns, turn on alerts,
 * then confirm. The confirmation reports the existing rows imported.
 */
@Composable
fun SetupScreen(vm: AppViewModel, projectId: Int, initialStep: Int = 0) {
    // Runs from 0 to 3, with 3 as the success screen. It is saveable, so it survives recreation;
    // LaunchedEffect below may pull a restored value back to 0.
    var step by rememberSaveable { mutableIntStateOf(initialStep) }
    // Kept here rather than inside PickSheetStep, so the pasted link stays in place when
    // AnimatedContent removes step 0 and later brings it back.
    var search by rememberSaveable { mutableStateOf("") }
    // Keyed on projectId, so it runs on first composition and again when the project changes. The
    // step check runs only after initSetup returns, so it sees the state initSetup left behind
    // rather than stale selection.
    LaunchedEffect(projectId) {
        vm.initSetup(projectId)
        if (step > 0 && vm.selectedSheet == null) {
            step = 0 // nothing loaded to resume from
        }
    }

    // Asks for the notification permission when the sheet is connected.
    val notifyAsk = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    // Only an explicit false shows the connect step. For example, when me is null the expression
    // is null != false, which is true, so the sheet picker is shown.
    val googleConnected = vm.me?.googleConnected != false
    val project = vm.project(projectId)
    // Step 2 falls to the else branch. Step 3 also reaches it, but the heading block is not
    // composed on that step.
    val heading = when {
        step == 0 && !googleConnected -> "Connect Google"
        step == 0 -> "Choose your sheet"
        step == 1 -> if (vm.selectedTabs.size > 1) "Map your worksheets" else "Map your columns"
        else -> "Turn on alerts"
    }

    // System Back steps back through the wizard, leaves it from the first step and does
    // nothing on the last one.
    BackHandler { if (step in 1..2) step -= 1 else if (step == 0) vm.pop() }

    // imePadding shrinks the column while the keyboard is open, so the weighted content area gives
    // up height and the bottom actions stay above the keyboard.
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
        // Header: the arrow steps back, or leaves from the first step; hidden on the last step.
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The 48dp spacer takes the arrow button's place on the last step, so the row keeps
            // its height and the project tile does not shift.
            if (step < 3) IconButton(onClick = { if (step > 0) step -= 1 else vm.pop() }) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, null) } else Spacer(Modifier.width(48.dp))
            Spacer(Modifier.weight(1f))
            // vm.project can return null, and then the tile and name are left out.
            if (project != null && step < 3) {
                ProjectTile(project.name, project.color, 28.dp)
                Spacer(Modifier.width(8.dp))
                Text(project.name, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 180.dp))
                Spacer(Modifier.width(16.dp))
            }
        }
        // The step heading is hidden on the final step.
        if (step < 3) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                // The step index is zero-based, so step 0 reads "Step 1 of 3"; step 3 is excluded
                // by the guard above.
                Text("Step ${step + 1} of 3", style = MaterialTheme.typography.labelMedium, color = Palette.faint)
                Spacer(Modifier.height(2.dp))
                Text(heading, style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.height(2.dp))
                Text(
                    when (step) {
                        0 -> if (googleConnected) "Paste the link of the sheet this project's leads land in. You can choose several of its worksheets."
                             else "Link the Google account that can open your leads sheet. TalveVia only reads the sheets you link."
                        // The subtitle follows the same worksheet-count rule as the heading, so
                        // both switch to the multi-worksheet wording together.
                        1 -> if (vm.selectedTabs.size > 1) "Each worksheet has its own columns. Check them one by one."
                             else "Tell us what each column of your sheet is."
                        else -> "We watch your sheets and ping you for every new row."
                    },
                    style = MaterialTheme.typography.bodyMedium, color = Palette.muted,
                )
                Spacer(Modifier.height(14.dp)); StepBar(step)
            }; Spacer(Modifier.height(12.dp))
        }

        // The weight gives the animated step content all the height left between the header and
        // the bottom actions.
        Box(Modifier.weight(1f)) {
        // The direction comes from comparing the new step with the old one. Going from 1 to 2, the
        // new step slides in from +1/3 of the width and the old one leaves toward -1/3; going back
        // mirrors both offsets.
        AnimatedContent(
            targetState = step,
            transitionSpec = {
                val forward = targetState > initialState
                (slideInHorizontally(tween(300)) { if (forward) it / 3 else -it / 3 } + fadeIn(tween(260))) togetherWith
                    (slideOutHorizontally(tween(220)) { if (forward) -it / 3 else it / 3 } + fadeOut(tween(160)))
            },
            label = "setupStep",
        ) { target ->
            when (target) {
                // Step 0 shows different content depending on the Google connection.
                0 -> if (!googleConnected) {
                    ConnectGoogleStep(vm)
                } else {
                    // The search text and its setter are passed down, so the text lives in
                    // SetupScreen's saveable state.
                    PickSheetStep(vm, search) { search = it }
                }
                // The mapping editor needs vm.preview; while it is null a spinner shows instead.
                // Edits are written straight back to vm.mapping. When the project is missing, its
                // column list falls back to empty.
                1 -> Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 2.dp)) {
                    WorksheetSwitcher(vm)
                    vm.preview?.let { p -> MappingEditor(p, vm.mapping, project?.columns ?: emptyList(), true) { vm.mapping = it } } ?: Loading()
                }
                2 -> Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) { NotifyStep(vm) }
                else -> SuccessStep(vm)
            }
        }
        }

        // Bottom actions for the current step.
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The bottom actions are chosen by step and drive every forward move.
            when (step) {
                0 -> {
                    if (googleConnected) {
                        // Continue waits for vm.sourcesReady. Both "Connect later" and "Skip" end
                        // the wizard through finishSetup without linking a sheet.
                        PrimaryButton("Continue", { step = 1 }, Modifier.fillMaxWidth().testTag("setup_continue"), enabled = vm.sourcesReady)
                        TextButton(onClick = { vm.finishSetup() }, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("Connect later") }
                    } else TextButton(onClick = { vm.finishSetup() }, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("Skip") }
                }
                // Continue stays disabled until vm.allMappingsValid. The hint label appears only
                // when more than one worksheet is selected and at least one mapping is invalid.
                1 -> PrimaryButton(
                    if (vm.selectedTabs.size > 1 && !vm.allMappingsValid) "Check every worksheet to continue" else "Continue",
                    { step = 2 }, Modifier.fillMaxWidth().testTag("setup_continue"),
                    enabled = vm.allMappingsValid,
                )
                // The label counts the selected worksheets. The loading state follows
                // vm.connecting while the connection is in progress.
                2 -> PrimaryButton(
                    if (vm.selectedTabs.size > 1) "Connect ${vm.selectedTabs.size} worksheets" else "Connect sheet",
                    {
                        // On Android 13+ the notification permission is asked for while alerts are on.
                        if (vm.notifyOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // The launcher's result callback is empty, so granting or denying the
                            // permission does not change the flow; connectSheet below is called in
                            // the same click either way.
                            notifyAsk.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        // This callback is the only place that sets step 3.
                        vm.connectSheet { step = 3 }
                    },
                    Modifier.fillMaxWidth().testTag("setup_connect"), loading = vm.connecting,
                )
                // Last step: open the project, or start over to add another sheet.
                else -> {
                    // finishSetup runs before openProject.
                    PrimaryButton("Open project", { vm.finishSetup(); vm.openProject(projectId) }, Modifier.fillMaxWidth().testTag("setup_open_project"))
                    // The view model is reset before the step returns to 0. The search text is not
                    // cleared, so the last pasted link is still shown.
                    SoftButton("Add another sheet or worksheet", { vm.restartSetup(projectId); step = 0 }, Modifier.fillMaxWidth().testTag("setup_add_another"))
                }
            }
        }
    }
}

/**
 * This is the spinner shown while the mapping step's preview is null.
 */
@Composable private fun Loading() = Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
    CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp, color = Palette.black)
}

/**
 * It draws three segments, and segment i is dark when i <= step. At step 1, segments 0 and 1 are
 * black and segment 2 uses the line colour. Colour changes fade over 350 ms.
 */
@Composable private fun StepBar(step: Int) = Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
    repeat(3) { i ->
        val c = animateColorAsState(if (i <= step) Palette.black else Palette.line, tween(350), label = "step$i").value
        Box(Modifier.weight(1f).height(4.dp).clip(CircleShape).background(c))
    }
}

/**
 * linkGoogle is given a lambda that opens a URL in a Custom Tab, using the context captured here.
 * When that lambda runs is up to linkGoogle.
 */
@Composable private fun ConnectGoogleStep(vm: AppViewModel) {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SoftCard(Modifier.fillMaxWidth()) {
            Text("Open the account picker and choose the Google account that can open your leads sheet.",
                style = MaterialTheme.typography.bodyMedium, color = Palette.muted)
        }
        PrimaryButton("Connect Google account", {
            vm.linkGoogle { url -> CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url)) }
        }, Modifier.fillMaxWidth().testTag("setup_connect_google"))
    }
}

@Composable private fun PickSheetStep(vm: AppViewModel, search: String, onSearch: (String) -> Unit) {
    // This is recomputed on every recomposition from the current text. A null result means the
    // text is not recognised as a sheet link.
    val linkId = SheetLinks.extractId(search)
    Column(Modifier.fillMaxSize()) {
        // Paste a sheet link; the button below shows once it looks like a sheet link.
        Box(Modifier.padding(horizontal = 12.dp)) {
            SoftField(
                search, onSearch, "Paste your Google Sheet link", Modifier.testTag("sheet_search"),
                leadingIcon = { Icon(Icons.Rounded.Link, null, tint = Palette.muted) },
                trailing = if (search.isNotEmpty()) {
                    { IconButton(onClick = { onSearch("") }) { Icon(Icons.Rounded.Close, null, tint = Palette.muted) } }
                } else null,
            )
        }
        // The error shows only for non-blank text that yields no id, so an empty or
        // whitespace-only field shows nothing.
        if (search.isNotBlank() && linkId == null) {
            Text("That doesn't look like a Google Sheets link.", style = MaterialTheme.typography.bodySmall,
                color = Palette.red, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        }
        // The button animates in as soon as an id is found. pickSheetFromLink receives the raw
        // pasted text, not the extracted id.
        AnimatedVisibility(linkId != null, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
            Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                PrimaryButton("Use this sheet", { vm.pickSheetFromLink(search) },
                    Modifier.fillMaxWidth().testTag("use_link"))
            }
        }
        Spacer(Modifier.height(8.dp))
        // A sheet picked from a pasted link is listed too, so its worksheets can be chosen.
        val sheets = vm.sheets + listOfNotNull(vm.selectedSheet?.takeIf { s -> vm.sheets.none { it.id == s.id } })
        // The selected sheet is appended only when no entry in vm.sheets has the same id, which
        // keeps it from adding a second item with the same LazyColumn key. When both sources are
        // empty, paste instructions show instead of a list.
        if (sheets.isEmpty()) {
            EmptyState(
                "Paste your sheet's link",
                "Open the sheet in Google Sheets, copy its address (or Share → Copy link) and paste it above. The sheet can stay private: the Google account you connected just needs to be able to open it.",
            )
        } else LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are keyed by sheet id, and pickSheetItem builds the content for each row.
            items(sheets.size, key = { sheets[it].id }, itemContent = pickSheetItem(sheets, vm))
            item {
                Box(Modifier.fillMaxWidth().padding(top = 4.dp), contentAlignment = Alignment.Center) {
                    SuggestionChip(onClick = {}, label = { Text("+ Can't find it? Paste the link above") })
                }
            }
        }
    }
}

/**
 * This shows the alert toggle and a summary of what will be connected, read live from the view
 * model.
 */
@Composable private fun NotifyStep(vm: AppViewModel) {
    SoftCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Notify me for every new lead", style = MaterialTheme.typography.titleMedium)
                Text("A push notification the moment a row is added.", style = MaterialTheme.typography.bodyMedium, color = Palette.muted)
            }; Spacer(Modifier.width(12.dp))
            // The toggle writes vm.notifyOn. The connect button reads it to decide whether to ask
            // for the notification permission, and SuccessStep reads it for its message.
            Switch(checked = vm.notifyOn, onCheckedChange = { vm.notifyOn = it }, colors = blackSwitch())
        }
    }
    Spacer(Modifier.height(12.dp))
    SoftCard(Modifier.fillMaxWidth()) {
        LabeledValue("Google Sheet", vm.selectedSheet?.name ?: "-"); Spacer(Modifier.height(10.dp))
        // When joinNames returns an empty string, the value shows "-".
        LabeledValue(if (vm.selectedTabs.size > 1) "Worksheets" else "Worksheet", SourcePicker.joinNames(vm.selectedTabs).ifEmpty { "-" })
        // Column counts per worksheet.
        Spacer(Modifier.height(10.dp))
        // There is one row per selected worksheet. For example, a mapping that imports 3 of a
        // 5-column preview reads "3 of 5 will be imported"; with no preview the total is 0.
        vm.selectedTabs.forEach { tab ->
            LabeledValue(
                if (vm.selectedTabs.size > 1) "Columns in $tab" else "Columns",
                "${MappingLogic.importedCount(vm.mappingOf(tab))} of ${vm.previewOf(tab)?.columns?.size ?: 0} will be imported",
            )
            Spacer(Modifier.height(6.dp))
        }
        Spacer(Modifier.height(4.dp))
        Spacer(Modifier.height(10.dp))
        Text("Leads already in the sheet are imported without alerts. Only rows added from now on notify you.",
            style = MaterialTheme.typography.bodySmall, color = Palette.muted)
    }
}

/**
 * The message is built from the counts and flags the view model holds after connecting.
 */
@Composable private fun SuccessStep(vm: AppViewModel) {
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(84.dp).clip(CircleShape).background(Palette.black), contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.Check, null, tint = Palette.white, modifier = Modifier.size(42.dp))
        }
        Spacer(Modifier.height(24.dp))
        // The plural headline appears only when more than one worksheet was connected.
        Text(if (vm.connectedCount > 1) "${vm.connectedCount} worksheets connected successfully" else "Google Sheet connected successfully",
            style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        val imported = buildString {
            // The import sentence is left out when nothing was imported. For a count of 1 it reads
            // "1 existing lead imported." with no plural s.
            if (vm.importedCount > 0) {
                append("${vm.importedCount} existing lead${if (vm.importedCount != 1) "s" else ""} imported. ")
            }
            append(
                if (vm.notifyOn) "You'll get a notification for every new lead."
                else "Notifications are off - you can turn them on in project settings.",
            )
            // The lead-limit note is added after the notification sentence, and only when
            // vm.limitReached is true.
            if (vm.limitReached) {
                append(" Your plan's lead limit was reached, so some rows are waiting - upgrade to import them.")
            }
        }
        Text(imported, style = MaterialTheme.typography.bodyLarge, color = Palette.muted, textAlign = TextAlign.Center)
    }
}

/** One worksheet pill: a selected one shows a check; a connected one is greyed out and not clickable. */
@Composable fun WorksheetChip(name: String, selected: Boolean, connected: Boolean, onClick: () -> Unit) {
    // A connected chip gets no click modifier and never the dark background, even when selected is
    // true, so it stays greyed out whatever its selection. The test tag is built from the
    // worksheet name.
    Row(
        Modifier.clip(CircleShape)
            .background(if (selected && !connected) Palette.black else Palette.surface)
            .then(if (!connected) Modifier.bounceClick(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 9.dp).testTag("worksheet_$name"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // connected is checked first, so it outranks selected when choosing the colour.
        val tint = when {
            connected -> Palette.faint
            selected -> Palette.white
            else -> Palette.ink
        }
        if (selected && !connected) {
            Icon(Icons.Rounded.Check, null, tint = tint, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(if (connected) "$name · connected" else name, color = tint,
            maxLines = 1, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Switch between several worksheets during mapping. Each shows its state:
 * a check once its mapping is valid, a red "!" otherwise.
 */
@Composable
private fun WorksheetSwitcher(vm: AppViewModel) {
    // The function returns early when fewer than two worksheets are selected, so single-worksheet
    // mapping shows no switcher.
    if (vm.selectedTabs.size < 2) return
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
    ) {
        // Validity is checked on each worksheet's own mapping, so the markers can differ from the
        // mapping currently being edited. Tapping a worksheet passes its name to vm.showTab.
        vm.selectedTabs.forEach { tab ->
            val ok = MappingLogic.isValid(vm.mappingOf(tab))
            val active = vm.activeTab == tab
            Row(
                Modifier.clip(CircleShape)
                    .background(if (active) Palette.black else Palette.surface)
                    .bounceClick { vm.showTab(tab) }
                    .padding(horizontal = 14.dp, vertical = 9.dp).testTag("switch_$tab"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(tab, maxLines = 1,
                    color = if (active) Palette.white else Palette.ink,
                    style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.width(6.dp))
                // An invalid worksheet's "!" stays red even on the dark active pill. A valid one's
                // check is white when active and green otherwise.
                Text(
                    if (ok) "✓" else "!",
                    color = when {
                        !ok -> Palette.red
                        active -> Palette.white
                        else -> Palette.green
                    },
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
