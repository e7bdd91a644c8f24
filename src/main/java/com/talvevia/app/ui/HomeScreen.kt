/*
 * Builds the signed-in home screen in Jetpack Compose. HomeScreen asks once for notification
 * permission, then starts two coroutines tied to the RESUMED lifecycle state: one refreshes
 * AppViewModel data and re-polls it, and one runs syncLoop. The screen shows the tab chosen by
 * vm.tab above a bottom bar, and both the content and the bar read and write that same field.
 * AllLeadsTab and RemindersTab are tab bodies that call back into the view model, and
 * DeleteAccountDialog only collects confirmation input and reports it through its callbacks.
 */
package com.talvevia.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Today
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Today
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.talvevia.app.AppViewModel
import com.talvevia.app.HomeTab
import com.talvevia.app.data.TodayPlan
import java.time.Instant
import kotlinx.coroutines.delay

@Composable
fun HomeScreen(vm: AppViewModel) {
    // Ask for notification permission up front (Android 13+). Declining is fine.
    val context = LocalContext.current
    // The result callback is empty, so a denial changes nothing on this screen.
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Keyed on Unit, so this runs each time HomeScreen enters composition, not on every
    // recomposition. Below API 33 it launches no request at all.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    // Load/refresh whenever the signed-in screen is on screen (not on every
    // recomposition) and keep polling while it's foregrounded.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // repeatOnLifecycle cancels the block when the screen drops below RESUMED and starts it again
    // from the top on the next resume. That means every resume begins with a full refresh that
    // includes projects.
    LaunchedEffect(lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            vm.refreshProjects()
            vm.refreshLeads()
            vm.refreshStats()
            vm.refreshToday()
            // This loop never ends by itself and stops only through cancellation. Each pass waits
            // first, so refreshes come at about 20 s, 40 s and so on after the initial load, never
            // twice at once. Projects are loaded only on resume and are not re-polled.
            while (true) {
                delay(20_000)
                vm.refreshLeads()
                vm.refreshStats()
                vm.refreshToday()
            }
        }
    }
    // Runs in its own coroutine so syncLoop and the polling loop run side by side without blocking
    // each other. syncLoop is also cancelled and restarted with the lifecycle.
    LaunchedEffect(lifecycle) { lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { syncLoop(vm) } }

    // Keep each tab's scroll position and state across switches instead of
    // resetting to the top whenever you move away and back.
    val saveableState = rememberSaveableStateHolder()
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // The main content gets the remaining height (weight) so the floating
        // Ask-AI button anchors to its bottom-end corner, above the nav bar.
        Box(Modifier.weight(1f)) {
            // The incoming tab fades in over 220 ms after a 60 ms delay, and the outgoing tab
            // fades out in 120 ms, so the two overlap for only about 60 ms.
            AnimatedContent(
                targetState = vm.tab,
                transitionSpec = {
                    fadeIn(tween(220, delayMillis = 60)) togetherWith fadeOut(tween(120))
                },
                label = "homeTab",
            ) { tab ->
                saveableState.SaveableStateProvider(tab.name) {
                    // The SaveableStateProvider key is tab.name, so each tab keeps its own saved
                    // state under a stable key. The when must cover every HomeTab value for this
                    // to compile as an exhaustive expression.
                    when (tab) {
                        HomeTab.Projects -> ProjectsTab(vm)
                        HomeTab.Leads -> AllLeadsTab(vm)
                        HomeTab.Today -> TodayTab(vm)
                        HomeTab.Team -> TeamTab(vm)
                        // The reminders action in Settings only switches vm.tab to Today, and the
                        // AnimatedContent above then swaps in that tab.
                        HomeTab.Settings -> SettingsTab(vm, onShowReminders = { vm.tab = HomeTab.Today })
                    }
                }
            }

            // Ask-Guru — floating, only on Today and not while selecting.
            AskAiButton(
                ai = vm.ai,
                onClick = { vm.openAi() },
                onResult = { vm.message = it },
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 16.dp),
                visible = !vm.selecting && vm.tab == HomeTab.Today,
            )
        }

        // This sits below the weighted Box, so it keeps its measured height and the tab content
        // gets what is left.
        BottomBar(vm)
    }
}

/**
 * The bottom bar draws one NavItem for each entry in the list, and the list order sets the
 * left-to-right order. Tapping an item writes vm.tab directly, which HomeScreen observes.
 */
@Composable
private fun BottomBar(vm: AppViewModel) {
    // Each Triple holds a tab, the outlined icon used when it is unselected and the rounded icon
    // used when it is selected.
    val items = listOf(
        Triple(HomeTab.Projects, Icons.Outlined.Dashboard, Icons.Rounded.Dashboard),
        Triple(HomeTab.Leads, Icons.Outlined.Inbox, Icons.Rounded.Inbox),
        Triple(HomeTab.Today, Icons.Outlined.Today, Icons.Rounded.Today),
        Triple(HomeTab.Team, Icons.Outlined.Groups, Icons.Rounded.Groups),
        Triple(HomeTab.Settings, Icons.Outlined.Settings, Icons.Rounded.Settings),
    )
    // The active tab is a dark pill that animates in with its label.
    Surface(color = Palette.white, shadowElevation = 14.dp) {
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 8.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge is computed once per recomposition, outside the loop. Only the Today item
            // receives it, and every other item gets 0.
            val todayBadge = TodayPlan.badge(vm.today)
            items.forEach { (tab, outline, filled) ->
                NavItem(
                    label = tab.label,
                    icon = if (vm.tab == tab) filled else outline,
                    selected = vm.tab == tab,
                    badge = if (tab == HomeTab.Today) todayBadge else 0,
                    onClick = { vm.tab = tab },
                )
            }
        }
    }
}

/**
 * Draws one tab pill whose background and tint animate between selected and unselected over 250
 * ms. The badge appears only when its count is above zero and the item is not selected. For
 * example, a Today badge of 3 shows "3" while another tab is active and disappears once Today is
 * chosen.
 */
@Composable
private fun NavItem(label: String, icon: ImageVector, selected: Boolean, badge: Int = 0, onClick: () -> Unit) {
    // When unselected, the background animates to transparent, so only the selected item shows a
    // filled pill.
    val bg by animateColorAsState(if (selected) Palette.black else Color.Transparent, tween(250), label = "navBg")
    val tint by animateColorAsState(if (selected) Palette.white else Palette.faint, tween(250), label = "navTint")
    // clip comes before background and bounceClick, so both the fill and the touch feedback stay
    // inside the circle shape. animateContentSize sits inside the padding, so only the content
    // width animates and the padding stays fixed.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(bg)
            .bounceClick(onClick = onClick)
            // Fixed padding on both axes so an unselected tab is the same size
            // as a selected one. The label still expands in/out as a pill grows.
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .animateContentSize(tween(250))
            .testTag("nav_$label"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Badge on Today — the count of things needing you.
        BadgedBox(badge = {
            if (badge > 0 && !selected) {
                // The test tag is fixed and does not depend on the label, so tests find it only
                // through the one badged item.
                Badge(Modifier.testTag("today_badge"), containerColor = Palette.red) { Text("$badge") }
            }
        }) {
            Icon(icon, label, Modifier.size(22.dp), tint = tint)
        }
        // The label expands horizontally while fading in. Combined with animateContentSize above,
        // this widens the pill when the item is selected and narrows it when deselected.
        AnimatedVisibility(
            visible = selected,
            enter = fadeIn(tween(200)) + expandHorizontally(tween(250)),
            exit = fadeOut(tween(100)) + shrinkHorizontally(tween(200)),
        ) {
            // maxLines = 1 keeps a long label from growing the pill taller than the unselected
            // items.
            Text(label, Modifier.padding(start = 8.dp), color = Palette.white, maxLines = 1, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Shows every lead, and lets the user open a form that creates a lead through vm.createLead.
 */
@Composable
internal fun AllLeadsTab(vm: AppViewModel) {
    // This is plain remember, so the open-form flag lives only while this tab is composed and is
    // not restored by the saveable state holder.
    var creating by remember { mutableStateOf(false) }
    // Reset any project filter on entry so "All Leads" shows everything again.
    LaunchedEffect(Unit) { if (vm.projectFilter != null) vm.selectProject(null) }
    Column(Modifier.fillMaxSize()) {
        // The subtitle stays null until vm.stats loads. The add button appears only when at least
        // one project exists and vm.access allows editing leads.
        ScreenTitle(
            "Leads",
            vm.stats?.let { "${it.total} total" },
            if (vm.projects.isNotEmpty() && vm.access.canEditLeads) {
                { RoundIconButton(Icons.Rounded.Add, "Add lead", { creating = true }, Modifier.testTag("add_lead"), true) }
            } else null,
        )
        // weight(1f) gives the pane all the height left under the title.
        LeadsPane(vm, null, Modifier.weight(1f))
    }
    if (creating) {
        // Arguments are positional, so their order must match LeadFormSheet's parameters.
        // Dismissing closes the form at once. On submit, the form stays open until vm.createLead
        // calls the trailing callback.
        LeadFormSheet(
            "Add lead",
            "Add lead",
            null,
            null,
            vm.projects,
            vm.countryCode,
            vm.leadBusy,
            { creating = false },
            { pj, n, p, e, cc, f, m -> vm.createLead(pj, n, p, e, cc, f, m) { creating = false } },
        )
    }
}

/**
 * Lists reminders from the view model, with an Upcoming/Done switch. Each row can be marked done,
 * deleted, or tapped to open its lead.
 */
@Composable
fun RemindersTab(vm: AppViewModel) {
    // Keyed on Unit, so reminders load each time this tab enters composition.
    LaunchedEffect(Unit) { vm.loadReminders() }
    // Read once per recomposition, in epoch seconds to match remindAt. Overdue styling therefore
    // updates only when this list recomposes.
    val nowSec = Instant.now().epochSecond
    Column(Modifier.fillMaxSize()) {
        // One subtitle, kept clear of the toggle: what you're looking at.
        ScreenTitle("Reminders", if (vm.showDoneReminders) "Completed" else "${vm.reminders.size} upcoming")
        Row(
            Modifier.padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The two pills act like a radio pair. toggleDoneReminders flips the mode, so each
            // pill toggles only when its mode is not already active. Tapping the active pill does
            // nothing.
            Pill("Upcoming", !vm.showDoneReminders, { if (vm.showDoneReminders) vm.toggleDoneReminders() })
            Pill("Done", vm.showDoneReminders, { if (!vm.showDoneReminders) vm.toggleDoneReminders() })
        }
        Spacer(Modifier.height(12.dp))
        // The empty-state title follows the current mode, while the hint text stays the same in
        // both modes.
        if (vm.reminders.isEmpty()) EmptyState(
            if (vm.showDoneReminders) "Nothing completed yet" else "No reminders",
            "Open a lead and tap “Add” under Reminders to get a nudge at the right time.",
            Modifier.padding(top = 40.dp),
        )
        else LazyColumn(
            contentPadding = PaddingValues(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keyed by id so row state and animations follow the reminder when the list changes;
            // ids must be unique, as LazyColumn rejects duplicate keys. A null done counts as not
            // done, and a remindAt equal to now already counts as overdue.
            items(vm.reminders, key = { it.id }) { r ->
                val overdue = r.done != true && r.remindAt <= nowSec
                // Flat block with no shadow; overdue gets a tinted block.
                Surface(
                    modifier = Modifier.fillMaxWidth()
                        .animateContentSize(tween(220))
                        .then(if (overdue) Modifier.background(Palette.redSoft, RoundedCornerShape(14.dp)) else Modifier)
                        .bounceClick { vm.openLead(r.leadId) }
                        .testTag("today_item"),
                    color = if (overdue) Palette.redSoft else Palette.surface,
                    shape = RoundedCornerShape(14.dp),
                    tonalElevation = 0.dp, shadowElevation = 0.dp,
                    border = if (overdue) BorderStroke(1.dp, Palette.red.copy(alpha = 0.6f)) else null,
                ) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
                        // The click sends the inverse of the current state. A reminder with done
                        // true is set to false, and one with done null or false is set to true.
                        CheckCircle(r.done == true) { vm.setReminderDone(r.id, r.done != true) }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            // A blank leadName shows the fallback "Lead" instead of an empty line.
                            Text(
                                r.leadName.ifBlank { "Lead" },
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.SemiBold, color = Palette.ink,
                            )
                            Spacer(Modifier.height(2.dp))
                            // The date and time are derived from remindAt in epoch seconds. They
                            // turn red for an overdue row, matching the tinted block.
                            Text(com.talvevia.app.data.formatDateTime(r.remindAt), style = MaterialTheme.typography.labelSmall, color = if (overdue) Palette.red else Palette.muted)
                            // The note line is left out entirely when the text is blank, so no
                            // empty row takes up space.
                            if (r.text.isNotBlank()) Text(r.text, style = MaterialTheme.typography.bodySmall, color = Palette.muted)
                        }
                        // Deletes by id immediately, with no confirmation step.
                        IconButton(onClick = { vm.deleteReminder(r.id) }) {
                            Icon(Icons.Outlined.Close, "Delete", Modifier.size(18.dp), tint = Palette.faint)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Permanently delete the account. Irreversible, so it takes a deliberate
 * confirm: type DELETE (and re-enter the password when one is needed).
 */
@Composable
fun DeleteAccountDialog(
    needsPassword: Boolean,
    isOwner: Boolean,
    busy: Boolean,
    error: String?,
    onConfirm: (password: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both inputs use plain remember, so they start empty each time the dialog enters composition.
    var typed by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The confirm button stays disabled until DELETE is typed (and the
    // password entered when one is needed).
    val canConfirm = typed.trim().equals("DELETE", true) && (!needsPassword || password.isNotEmpty())
    // The comparison trims the input and ignores case, so " delete " enables the button but
    // "DELET" does not. While busy, tapping outside does nothing and Cancel is disabled.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            PrimaryButton(
                "Delete forever",
                {
                    // The password is passed only when needsPassword is true. Otherwise the
                    // callback receives null.
                    onConfirm(if (needsPassword) password else null)
                },
                enabled = canConfirm,
                loading = busy,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel") } },
        title = { Text("Delete account") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The warning text depends on isOwner, and it is the only place that flag is used.
                Text(
                    if (isOwner)
                        "This permanently deletes your account and the workspace you own: all its leads, notes and reminders, and its sheet connections. Teammates keep their own accounts, and teams you belong to carry on without you."
                    else
                        "This permanently deletes your account. Leads assigned to you become unassigned.",
                    color = Palette.muted, style = MaterialTheme.typography.bodyMedium,
                )
                SoftField(typed, { typed = it }, "Type DELETE to confirm",
                    modifier = Modifier.testTag("delete_confirm"))
                if (needsPassword) {
                    // The password field is masked and asks for the password keyboard. It is shown
                    // only when needsPassword is true, which matches the check in canConfirm.
                    SoftField(password, { password = it }, "Your password",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        visualTransformation = PasswordVisualTransformation())
                }
                // A non-null error appears under the inputs, and the dialog stays open so the user
                // can retry.
                if (error != null) Text(error, color = Palette.red, style = MaterialTheme.typography.bodySmall)
            }
        },
        shape = CardShape,
        containerColor = Palette.white,
    )
}
