/*
 * Renders the detail screen for one lead and the section composables it stacks. LeadDetailScreen
 * reads the view model's loaded detail for the requested id and lays out a scrolling column: hero,
 * contact buttons, AI card, visits, pipeline, reminders, call log, notes, details and timeline.
 * Sheets and dialogs are overlaid from local flags and ids. User actions leave through callbacks
 * to AppViewModel methods, and many of those methods take a completion lambda that clears the flag
 * or draft that opened the sheet. Private helpers pass MutableState holders into those lambdas,
 * and ReminderDialog turns presets or a date-then-time picker into epoch seconds.
 */
@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class, androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.talvevia.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.material.icons.rounded.Check
import androidx.compose.animation.core.tween
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.MailOutline
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.CallEntry
import com.talvevia.app.data.ChatLogic
import com.talvevia.app.data.FollowUpTimes
import com.talvevia.app.data.Lead
import com.talvevia.app.data.LeadDetailLogic
import com.talvevia.app.data.Note
import com.talvevia.app.data.Project
import com.talvevia.app.data.TeamLogic
import java.time.Instant
import java.time.LocalDateTime
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import com.talvevia.app.data.SavedBrief
import com.talvevia.app.data.timeAgo
import com.talvevia.app.data.VisitForm
import java.time.ZoneId
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import com.talvevia.app.data.User
import androidx.compose.material.icons.rounded.NotificationsNone
import com.talvevia.app.data.Reminder
import com.talvevia.app.data.formatDateTime
import androidx.compose.material.icons.rounded.Star
import androidx.compose.ui.graphics.Color
import com.talvevia.app.data.SalesLogic
import androidx.compose.animation.animateContentSize
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset

/**
 * Screen entry point for lead `id`. Content appears only once the view model holds a detail whose
 * lead id matches. Until then it shows an offline fallback or a spinner. Edit and delete actions
 * are gated by the rights TeamLogic derives from vm.access, and every overlay is keyed by the
 * local state declared below.
 */
@Composable
fun LeadDetailScreen(vm: AppViewModel, id: Int) {
    // System back pops the same way the toolbar back button does, so both exits leave the
    // navigation stack consistent.
    BackHandler { vm.pop() }
    val context = LocalContext.current
    // The id check stops a previously loaded lead from flashing on screen. If vm.detail still
    // holds lead 7 while this screen is for lead 9, detail is null and the loading branch shows
    // until the new detail arrives.
    val detail = vm.detail?.takeIf { it.lead.id == id }
    val lead = detail?.lead
    val project = lead?.let { vm.projectOf(it) }
    // One rights object drives the menu items, status and assignee editing, note writing and the
    // view-only banner, so access changes take effect in one place.
    val rights = TeamLogic.leadRights(vm.access)
    // These plain remember flags reset whenever the composable leaves composition or is recreated.
    // The rememberSaveable ones below keep open sheets and the note draft across configuration
    // changes.
    var menu by remember { mutableStateOf(false) }
    var edit by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var reminderSheet by remember { mutableStateOf(false) }
    // The draft text and important flag are kept as MutableState objects rather than only
    // delegated vars. This lets saveNote and saveNoteFollowUp clear them from the view model's
    // completion callback. The delegated vars below read and write the same holders inside
    // composition.
    val noteDraft = rememberSaveable { mutableStateOf("") }
    val noteImportant = rememberSaveable { mutableStateOf(false) }
    var newNote by noteDraft
    var important by noteImportant
    var writeNoteSheet by rememberSaveable { mutableStateOf(false) }
    var whatsSheet by rememberSaveable { mutableStateOf(false) }
    var planVisit by rememberSaveable { mutableStateOf(false) }
    // Visits are tracked by id rather than by object. VisitSheets resolves them against the
    // current detail.visits, so a visit that disappears after a reload resolves to null instead of
    // a stale copy.
    var editingVisitId by rememberSaveable { mutableStateOf<Int?>(null) }
    var viewingVisitId by rememberSaveable { mutableStateOf<Int?>(null) }
    var showAllDetails by rememberSaveable { mutableStateOf(false) }
    var showTimeline by rememberSaveable { mutableStateOf(false) }
    var callNoteTarget by remember { mutableStateOf<CallEntry?>(null) }
    // The view and edit actions only record the visit id. The matching sheet opens through
    // VisitSheets further down.
    val visitActions = rememberVisitActions(
        vm,
        onView = { viewingVisitId = it.id },
        onEdit = { editingVisitId = it.id },
    )

    // Status-bar, navigation-bar and IME insets are applied to the whole column, so the toolbar
    // and the scroll area stay clear of system bars and the keyboard.
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(onClick = { vm.pop() }) { Back() }
            Spacer(Modifier.weight(1f))
            // The overflow button appears when the user has at least one of the two rights, and
            // each menu item is gated separately. With only delete rights, the menu holds just
            // "Delete lead".
            if (rights.edit || rights.delete) {
                Box {
                    IconButton(onClick = { menu = true }, modifier = Modifier.testTag("lead_menu")) {
                        Icon(Icons.Rounded.MoreVert, contentDescription = "More")
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, modifier = Modifier.background(Palette.white)) {
                        // The menu is closed before the editor opens, so the dropdown does not
                        // stay expanded behind the sheet.
                        if (rights.edit) DropdownMenuItem(
                            text = { Text("Edit lead", color = Palette.black) },
                            leadingIcon = { Icon(Icons.Rounded.Edit, contentDescription = null) },
                            onClick = { menu = false; edit = true },
                        )
                        if (rights.delete) DropdownMenuItem(
                            text = { Text("Delete lead", color = Palette.black) },
                            leadingIcon = { Icon(Icons.Rounded.Delete, contentDescription = null) },
                            onClick = { menu = false; confirmDelete = true },
                        )
                    }
                }
            }
        }

        // There are three states. If the detail is loaded, the content shows. If the view model
        // marked this exact id as offline, the cached lead shows with a retry. Any other case,
        // including an offline marker for a different id, shows the spinner.
        if (detail == null || lead == null) {
            val offline = vm.detailOffline
            if (offline != null && offline == id) {
                // The retry lambda calls loadDetail with the same id. knownLead supplies whatever
                // lead data is already held for it.
                OfflineLeadState(vm.knownLead(id), vm.countryCode) { vm.loadDetail(id) }
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Palette.black, strokeWidth = 2.dp)
                }
            }
        } else {
            // weight(1f) gives the scroll column all the height left under the toolbar. Without
            // it, verticalScroll inside a Column would have no bounded height.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                LeadHero(lead, modifier = Modifier.appear(0))
                // The banner shows for anyone without edit rights, even if they can still write
                // notes or change status.
                if (!rights.edit) ViewOnlyNote(modifier = Modifier.appear(0))
                // The contact row is skipped entirely when the lead has neither a phone nor an
                // email.
                if (lead.phone != null || lead.email != null) {
                    Row(Modifier.appear(1), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        if (lead.phone != null) {
                            // The call is recorded on the view model before the dialer intent is
                            // fired, so the attempt is logged even if no dialer handles it.
                            PrimaryButton("Call", { vm.callStarted(lead); dial(context, lead.phone) }, Modifier.widthIn(min = 104.dp).testTag("lead_call")) { CallIcon(18.dp) }
                            SoftButton("WhatsApp", { vm.whatsappSent(lead); openWhatsApp(context, lead.phone, vm.countryCode, lead.name) }, Modifier.weight(1f).height(54.dp).testTag("lead_whatsapp")) { WhatsAppIcon(18.dp) }
                        }
                        // Email takes two forms. Without a phone it is a wide soft button filling
                        // the row. Next to Call and WhatsApp it becomes a 54dp round icon so the
                        // row does not overflow.
                        if (lead.email != null) {
                            if (lead.phone == null) {
                                SoftButton("Email", { openEmail(context, lead.email) }, Modifier.weight(1f).height(54.dp)) { Icon(Icons.Rounded.MailOutline, contentDescription = null, modifier = Modifier.size(18.dp)) }
                            } else {
                                RoundIconButton(Icons.Rounded.MailOutline, "Email", { openEmail(context, lead.email) }, size = 54.dp)
                            }
                        }
                    }
                }
                // The AI card shows only when the view model's ai setting exists and is enabled. A
                // null ai hides it, as a disabled one does.
                if (vm.ai?.enabled == true) {
                    // The brief is looked up from the current detail on each recomposition. Its
                    // text, meta line and newer-activity flag all come from this one lookup.
                    val brief = vm.briefFor(detail)
                    LeadAiCard(
                        brief = brief?.text,
                        busy = vm.briefBusy,
                        onBrief = { vm.generateBrief(lead, brief) },
                        onDraft = if (lead.phone != null) {
                            {
                                // The previous draft is cleared and options are requested before
                                // the sheet opens, so a draft from another lead or an earlier
                                // session does not appear while the new options load.
                                vm.setWhatsappDraft(null)
                                vm.loadWhatsappOptions(lead.id)
                                whatsSheet = true
                            }
                        } else null,
                        modifier = Modifier.appear(1),
                        notesMeta = brief?.meta(),
                        notesNew = brief?.newerActivity == true,
                    )
                }
                // Visit management uses access.canEditLeads directly, not the rights object used
                // by the other sections.
                LeadVisitsSection(
                    visits = detail.visits,
                    canManage = vm.access.canEditLeads,
                    actions = visitActions,
                    onPlan = { planVisit = true },
                    modifier = Modifier.appear(2),
                )
                val team = vm.team
                // Only team members assignable to this lead's project are offered. When the team
                // has not loaded yet, the list is empty and the assignee menu has no items.
                val assignables = TeamLogic.assignable(team?.members ?: emptyList(), lead.projectId)
                PipelineCard(lead, project, assignables, vm.me?.user?.id, { vm.setStatus(lead, it) }, { vm.assign(lead, it) }, modifier = Modifier.appear(2), canChangeStatus = rights.changeStatus, canAssign = rights.assign)
                // The current epoch second is read on each recomposition, so overdue marks update
                // only when the screen recomposes.
                RemindersSection(
                    reminders = detail.reminders,
                    nowSec = Instant.now().epochSecond,
                    onAdd = { reminderSheet = true },
                    onToggle = { vm.setReminderDone(it, !it.done) },
                    onDelete = { vm.deleteReminder(it) },
                    modifier = Modifier.appear(3),
                    canAdd = rights.notes,
                )
                // The call log shows only when the detail carries a calls list. A null list
                // switches the notes section below into its combined notes-and-calls mode.
                detail.calls?.let { calls ->
                    CallLogSection(
                        calls = calls,
                        myId = vm.me?.user?.id,
                        modifier = Modifier.appear(4),
                        onLog = if (rights.notes) ({ vm.openCallSheet(lead) }) else null,
                        onNote = if (rights.notes) ({ entry -> callNoteTarget = entry }) else null,
                    )
                }
                // When there is no separate call log, the notes section is titled "Notes & calls"
                // and gets the Log call chip. Otherwise it is titled "Notes" and call logging
                // lives in the call log section.
                NotesSection(
                    notes = LeadDetailLogic.writtenNotes(detail.notes, detail.calls != null),
                    onOpen = { writeNoteSheet = true },
                    modifier = Modifier.appear(4),
                    readOnly = !rights.notes,
                    onLogCall = if (rights.notes && detail.calls == null) ({ vm.openCallSheet(lead) }) else null,
                    title = if (detail.calls == null) "Notes & calls" else "Notes",
                )
                // The expanded state is kept in saveable screen state, so the details card
                // remembers whether it was open across recreation.
                DetailsCard(
                    LeadDetailLogic.detailRows(lead, project),
                    expanded = showAllDetails,
                    onToggle = { showAllDetails = !showAllDetails },
                    modifier = Modifier.appear(5),
                )
                // The timeline shows only activity entries drawn from the same notes list that
                // feeds the written-notes sections.
                ActivityTimeline(
                    items = LeadDetailLogic.activityOnly(detail.notes),
                    expanded = showTimeline,
                    onToggle = { showTimeline = !showTimeline },
                    modifier = Modifier.appear(6),
                )
                // The bottom spacer grows from 24dp to 72dp while offline, leaving room so the
                // last section is not hidden under whatever the offline state draws.
                Spacer(Modifier.height(if (vm.offline) 72.dp else 24.dp))
            }

            // Overlays are composed after the scroll column inside the same parent. The editor
            // stays open while vm.leadBusy, and the completion lambda passed to updateLead closes
            // it.
            if (edit) {
                LeadFormSheet(
                    "Edit lead", "Save changes",
                    lead, project, vm.projects, vm.countryCode, vm.leadBusy,
                    { edit = false },
                ) { projectId, name, phone, email, status, notes, fields ->
                    vm.updateLead(lead, projectId, name, phone, email, status, notes, fields) { edit = false }
                }
            }
            // The dialog closes before deleteLead runs. The confirmation is single-shot and cannot
            // be tapped twice while the delete proceeds.
            if (confirmDelete) {
                AlertDialog(
                    onDismissRequest = { confirmDelete = false },
                    confirmButton = {
                        TextButton(onClick = { confirmDelete = false; vm.deleteLead(lead) }) { Text("Delete", color = Palette.black, fontWeight = FontWeight.SemiBold) }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmDelete = false }) { Text("Cancel", color = Palette.muted) }
                    },
                    title = { Text("Delete this lead?", color = Palette.black) },
                    text = { Text("This removes the lead and its notes for everyone.", color = Palette.grey900) },
                    shape = cardShape,
                    containerColor = Palette.white,
                )
            }
            // A non-null call target opens the note dialog for that entry. The target is cleared
            // when the dialog is dismissed or, on save, from updateCallNote's completion callback.
            callNoteTarget?.let { entry ->
                CallNoteDialog(
                    call = entry,
                    busy = vm.callBusy,
                    onDismiss = { callNoteTarget = null },
                    onSave = { text -> vm.updateCallNote(entry, text) { callNoteTarget = null } },
                )
            }
            if (writeNoteSheet) {
                // The current time is read on each recomposition. The follow-up below is
                // recomputed only when the draft text changes, while its description uses this
                // fresh time.
                val now = LocalDateTime.now()
                // Offer a follow-up only when the note text names a time still ahead.
                val followUp = remember(newNote) {
                    // Users without note rights never get a follow-up suggestion. Otherwise a
                    // parsed time equal to or before now is dropped by the isAfter check.
                    if (rights.notes) ChatLogic.followUpFromText(newNote, now)?.takeIf { it.isAfter(now) } else null
                }
                // The sheet gets written notes built with false as the second argument.
                // NotesSection instead passes whether a call log exists.
                NotesSheet(
                    LeadDetailLogic.writtenNotes(detail.notes, false),
                    newNote,
                    { newNote = it },
                    important,
                    { important = it },
                    {
                        // Whitespace-only notes are ignored. On success both the text and the
                        // important flag are reset.
                        if (newNote.isNotBlank()) saveNote(vm, lead, noteDraft, noteImportant)
                    },
                    { note -> pinNote(vm, lead, note) },
                    { writeNoteSheet = false },
                    !rights.notes,
                    if (followUp != null) FollowUpTimes.describe(followUp, now) else null,
                    if (followUp != null) ({ saveNoteFollowUp(noteDraft, noteImportant, vm, lead, followUp) }) else null,
                )
            }
            // Copying lead.phone into a local val lets Kotlin smart-cast it to non-null inside the
            // send lambda below.
            val phone = lead.phone
            if (whatsSheet && phone != null) {
                WhatsAppDraftSheet(
                    lead.name,
                    vm.whatsappDraft,
                    vm.draftBusy,
                    { tone, language, goal -> vm.draftWhatsapp(lead, tone, language, goal) },
                    { text ->
                        vm.whatsappSent(lead, text)
                        // The send is recorded on the view model before WhatsApp opens with the
                        // chosen text. The sheet then closes whether or not the intent succeeded.
                        openWhatsAppText(context, phone, vm.countryCode, text)
                        whatsSheet = false
                    },
                    { whatsSheet = false },
                    vm.whatsappOptions,
                )
            }
            if (planVisit) {
                PlanVisitSheet(
                    "Plan a visit with ${lead.name}",
                    newVisitForm(project?.industry, if (vm.access.canAssign) lead.assignedTo else null),
                    hostChoices(vm, lead.projectId),
                    true,
                    vm.visitBusy,
                    { form, notify -> vm.createVisit(lead, form, notify) { planVisit = false } },
                    { planVisit = false },
                    project?.industry,
                )
            }
            // VisitSheets is composed on every pass and receives null for whichever of edit or
            // view has no matching id. Its single dismiss clears both ids together.
            VisitSheets(
                vm,
                detail.visits.firstOrNull { it.id == editingVisitId },
                detail.visits.firstOrNull { it.id == viewingVisitId },
            ) {
                editingVisitId = null
                viewingVisitId = null
            }
            if (reminderSheet) {
                // The dialog closes only through addReminder's completion lambda on save, or
                // directly on cancel.
                ReminderDialog(
                    { reminderSheet = false },
                    { at, text -> vm.addReminder(lead, at, text) { reminderSheet = false } },
                )
            }
        }
    }
}

/**
 * Adds one list item to a LazyColumn: a divider plus a tappable header. The header shows a down
 * arrow when open. When closed, it shows a right arrow with the note count, for example "▸  Notes
 * & activity (4)" for four notes.
 */
fun LazyListScope.notesBlock(
    notes: List<Note>,
    notesOpen: Boolean,
    onToggle: () -> Unit,
    onWrite: () -> Unit,
    vm: AppViewModel,
) {
    item {
        HorizontalDivider(color = Palette.divider)
        Text(
            if (notesOpen) "▾  Notes & activity" else "▸  Notes & activity (${notes.size})",
            color = Palette.black,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.testTag("notes_toggle").padding(vertical = 10.dp).fillMaxWidth().clickableNoRipple(onToggle),
        )
    }
}

/**
 * Adds a collapsible details header, and when it is expanded, one more item listing the
 * label/value rows. A null lead adds nothing at all. The header flips the state by calling the
 * setter with the negation of the current flag.
 */
fun LazyListScope.detailsBlock(
    lead: Lead?,
    project: Project?,
    detailsRows: List<Pair<String, String>>,
    showAllDetails: Boolean,
    setShowAllDetails: (Boolean) -> Unit,
) {
    if (lead == null) return
    item {
        HorizontalDivider(color = Palette.divider)
        Text(
            if (showAllDetails) "▾  Details" else "▸  All details",
            color = Palette.black,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(vertical = 10.dp).fillMaxWidth().clickableNoRipple { setShowAllDetails(!showAllDetails) },
        )
    }
    if (showAllDetails) {
        item {
            // The negative 8dp spacing pulls rows up by part of each row's own 8dp vertical
            // padding, tightening the list. heightIn limits the block to at most 320dp.
            Column(verticalArrangement = Arrangement.spacedBy(-8.dp), modifier = Modifier.heightIn(max = 320.dp).padding(bottom = 6.dp)) {
                detailsRows.forEach { (k, v) ->
                    Column {
                        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                            // Labels take a fixed 110dp column, so values line up at the same x
                            // position on every row.
                            Text(k, color = Palette.muted, fontSize = 13.sp, modifier = Modifier.width(110.dp))
                            Text(v, color = Palette.grey900, fontSize = 13.5.sp)
                        }
                        HorizontalDivider(color = Palette.divider, thickness = 0.5.dp)
                    }
                }
            }
        }
    }
}

// Small state readers and writers, the callbacks that forward user actions to the view model,
// and the LeadHero header.
private fun readFlag5(s: MutableState<Boolean>): Boolean = s.value

private fun writeFlag6(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readFlag8(s: MutableState<Boolean>): Boolean = s.value

private fun writeFlag9(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readFlag11(s: MutableState<Boolean>): Boolean = s.value

private fun writeFlag12(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readFlag14(s: MutableState<Boolean>): Boolean = s.value

private fun writeFlag15(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readText18(s: MutableState<String>): String = s.value

private fun readFlag22(s: MutableState<Boolean>): Boolean = s.value

private fun writeFlag23(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readFlag26(s: MutableState<Boolean>): Boolean = s.value

private fun writeFlag27(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readFlag30(s: MutableState<Boolean>): Boolean = s.value

private fun writeFlag31(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readFlag34(s: MutableState<Boolean>): Boolean = s.value

private fun writeFlag35(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readNumber38(s: MutableState<Int?>): Int? = s.value

private fun readNumber42(s: MutableState<Int?>): Int? = s.value

private fun readFlag50(s: MutableState<Boolean>): Boolean = s.value

private fun writeFlag51(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readFlag54(s: MutableState<Boolean>): Boolean = s.value

private fun writeFlag55(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readEntry57(s: MutableState<CallEntry?>): CallEntry? = s.value

/**
 * The refresh flag is true exactly when a saved brief already exists. A first load sends false.
 */
private fun loadBrief(
    vm: AppViewModel,
    l: Lead,
    brief: SavedBrief?,
) {
    vm.loadBrief(l.id, refresh = brief != null)
}

/**
 * Forwards the edited name, phone, email, ct and field map to editLead. The completion lambda
 * flips the editing state to false, closing the editor only when the view model calls back.
 */
private fun saveEdit(
    vm: AppViewModel,
    l: Lead,
    editing: MutableState<Boolean>,
    fn: Int?,
    nm: String,
    ph: String,
    em: String,
    ct: String,
    src: String?,
    fv: Map<Int, String?>,
) {
    vm.editLead(l, nm, ph, em, ct, fv) { editing.value = false }
}

/**
 * A RowScope receiver means this can be called only inside a Row scope, as the contact row does.
 * runCatching absorbs the exception startActivity throws when no app handles the mailto intent, so
 * the tap does nothing instead of crashing.
 */
fun RowScope.openEmail(
    ctx: Context,
    email: String,
) {
    runCatching { ctx.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))) }
}

/**
 * The dialog target is cleared in noteCall's completion callback, keeping the dialog open until
 * the view model reports back.
 */
private fun saveCallNote(
    vm: AppViewModel,
    entry: CallEntry,
    callNoteFor: MutableState<CallEntry?>,
    text: String,
) {
    vm.noteCall(entry, text) { callNoteFor.value = null }
}

/**
 * Callers check for blank text first. Here the text is trimmed before sending, and both the draft
 * and the important flag reset only in addNote's completion callback, so a failed save keeps what
 * was typed.
 */
private fun saveNote(
    vm: AppViewModel,
    l: Lead,
    noteDraft: MutableState<String>,
    noteImportant: MutableState<Boolean>,
) {
    vm.addNote(l.id, noteDraft.value.trim(), noteImportant.value) {
        noteDraft.value = ""
        noteImportant.value = false
    }
}

private fun saveNoteFollowUp(
    noteDraft: MutableState<String>,
    noteImportant: MutableState<Boolean>,
    vm: AppViewModel,
    l: Lead,
    followUpFor: LocalDateTime,
) {
    // The local date-time is read in the device's default zone and turned into epoch seconds. For
    // example, a local 10:00 in a UTC+2 zone becomes the epoch second for 08:00 UTC.
    val at = followUpFor.atZone(ZoneId.systemDefault()).toEpochSecond()
    // As in saveNote, the draft and the flag are cleared only from the completion callback, after
    // the view model has handled the note with its follow-up time.
    vm.addNoteWithFollowUp(l.id, noteDraft.value.trim(), noteImportant.value, at) {
        noteDraft.value = ""
        noteImportant.value = false
    }
}

/**
 * Sends the inverse of the note's current important flag, so one tap pins and the next unpins.
 */
private fun pinNote(
    vm: AppViewModel,
    l: Lead,
    n: Note,
) {
    vm.setNoteImportant(l.id, n, !n.important)
}

/**
 * Forwards the lead id, language, goal and optional instructions to draftWhatsapp. The result
 * arrives through the view model's draft state, not as a return value.
 */
private fun loadWaDraft(
    vm: AppViewModel,
    l: Lead,
    lang: String,
    goal: String,
    instructions: String?,
) {
    vm.draftWhatsapp(l.id, lang, goal, instructions)
}

/**
 * The sheet closes first, then the message is recorded and WhatsApp opens with the text and the
 * view model's country code used for the number.
 */
private fun sendWa(
    vm: AppViewModel,
    l: Lead,
    ctx: Context,
    phone: String,
    showWaSheet: MutableState<Boolean>,
    msg: String,
) {
    showWaSheet.value = false
    vm.whatsappSent(l, msg)
    openWhatsAppText(ctx, phone, countryCode = vm.countryCode, text = msg)
}

/**
 * The visit sheet closes only from planVisit's completion lambda. force is passed through
 * unchanged.
 */
private fun saveVisit(
    vm: AppViewModel,
    l: Lead,
    showVisit: MutableState<Boolean>,
    vf: VisitForm,
    force: Boolean,
) {
    vm.planVisit(l.id, vf, force) { showVisit.value = false }
}

/**
 * The reminder dialog is closed right after addReminder is called, without waiting for a
 * completion callback.
 */
private fun saveReminder(
    vm: AppViewModel,
    l: Lead,
    showReminder: MutableState<Boolean>,
    at: Long,
    text: String,
) {
    vm.addReminder(l.id, at, text)
    showReminder.value = false
}

/** Identity block: name, phone, email, meta line and repeat badge. */
@Composable
fun LeadHero(
    lead: Lead,
    modifier: Modifier = Modifier,
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The avatar is built from the lead's name at 64dp with the glow variant, as the screen's
        // largest identity mark.
        Avatar(lead.name, size = 64.dp, glow = true)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(
                lead.name,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.testTag("lead_name"),
            )
            lead.phone?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodyLarge,
                    color = Palette.ink,
                    maxLines = 1,
                    modifier = Modifier.testTag("lead_phone"),
                )
            }
            lead.email?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Palette.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The meta line joins the non-null city, source and relative age with " · ". If the
            // city is null, it shows the source, then the age text.
            Text(
                listOfNotNull(lead.city, lead.source, timeAgo(lead.createdAt)).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = Palette.faint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A rounded badge shows only for repeat enquiries. It is tagged so tests can check for
            // its presence.
            if (lead.isRepeat) {
                Text(
                    "Repeat enquiry",
                    style = MaterialTheme.typography.labelMedium,
                    color = Palette.repeat,
                    modifier =
                        Modifier
                            .padding(top = 6.dp)
                            .clip(CircleShape)
                            .background(Palette.repeatSoft)
                            .padding(horizontal = 10.dp, vertical = 3.dp)
                            .testTag("repeat_badge"),
                )
            }
        }
    }
}

/**
 * Shows the project's status chips and the assignee row with its member dropdown. When
 * canChangeStatus is false, chips are not clickable and none is highlighted. When canAssign is
 * false, the row has no click or arrow, so the menu cannot open.
 */
@Composable
fun PipelineCard(
    lead: Lead,
    project: Project?,
    members: List<User>,
    myId: Int?,
    onStatus: (String) -> Unit,
    onAssign: (Int) -> Unit,
    modifier: Modifier = Modifier,
    canChangeStatus: Boolean = true,
    canAssign: Boolean = true
) {
    // Whether the assignee menu is open.
    var assignMenu by remember { mutableStateOf(false) }
    SoftCard(modifier.fillMaxWidth(), radius = 14.dp) {
        Text("STATUS", color = Palette.faint, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(8.dp))
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Chips come from the project's status list. A null project gives an empty list and no
            // chips.
            project?.statuses.orEmpty().forEach { s ->
                val active = canChangeStatus && lead.status == s.key
                Box(
                    Modifier.clip(CircleShape)
                        .background(if (active) Palette.brandDeep else Palette.chip)
                        .then(if (canChangeStatus) Modifier.bounceClick { onStatus(s.key) } else Modifier)
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                ) { Text(s.label, color = if (active) Palette.white else Palette.muted, fontWeight = FontWeight.SemiBold, fontSize = 14.sp) }
            }
        }
        HorizontalDivider(Modifier.padding(vertical = 14.dp), color = Palette.line)
        Box {
            // The whole assignee row is the click target, clipped to the button shape so the press
            // effect follows its corners.
            val rowClick = if (canAssign) Modifier.bounceClick { assignMenu = true } else Modifier
            Row(
                Modifier.fillMaxWidth().clip(buttonShape).then(rowClick).testTag("assign_row"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AssigneeDot(
                    lead.assigneeName,
                    36.dp
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("ASSIGNED TO", color = Palette.faint, style = MaterialTheme.typography.labelMedium)
                    Text(
                        text = lead.assigneeName ?: "Unassigned",
                        color = if (lead.assigneeName == null) Palette.muted else Palette.ink,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                if (canAssign) {
                    Icon(Icons.Rounded.KeyboardArrowDown, null, tint = Palette.muted)
                }
            }
            DropdownMenu(
                expanded = assignMenu,
                onDismissRequest = { assignMenu = false },
                modifier = Modifier.background(Palette.white)
            ) {
                // Choosing a member closes the menu first, then passes the member's id to
                // onAssign. Each entry in the filtered members list gets one item.
                members.forEach { member ->
                    DropdownMenuItem(
                        text = { Text(member.name) },
                        onClick = {
                            assignMenu = false
                            onAssign(member.id)
                        }
                    )
                }
            }
        }
    }
}

/** ✓ toggle — tapping completes/reopens a reminder. */
@Composable
fun CheckCircle(checked: Boolean, onClick: () -> Unit) {
    // The background cross-fades over 220ms, while the check icon scales in over 200ms and out
    // over 120ms. The icon leaves faster than it arrives.
    val bg by animateColorAsState(if (checked) Palette.black else Palette.surface, tween(220), label = "checkBg")
    Box(
        Modifier.size(28.dp).clip(CircleShape).background(bg).bounceClick(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        androidx.compose.animation.AnimatedVisibility(
            visible = checked,
            enter = androidx.compose.animation.scaleIn(tween(200)) + androidx.compose.animation.fadeIn(),
            exit = androidx.compose.animation.scaleOut(tween(120)) + androidx.compose.animation.fadeOut(),
        ) { Icon(Icons.Rounded.Check, null, Modifier.size(15.dp), tint = Palette.white) }
    }
}

/**
 * Lists a lead's reminders in the order sortReminders gives and marks each one's state against
 * nowSec. The header badge comes from reminderBadge on the unsorted list. Deleting is always
 * offered, while adding follows canAdd.
 */
@Composable
fun RemindersSection(
    reminders: List<Reminder>,
    nowSec: Long,
    onAdd: () -> Unit,
    onToggle: (Reminder) -> Unit,
    onDelete: (Reminder) -> Unit,
    modifier: Modifier = Modifier,
    canAdd: Boolean = true
) {
    val sorted = LeadDetailLogic.sortReminders(reminders)
    val badge = LeadDetailLogic.reminderBadge(reminders, nowSec)
    Column(
        modifier.fillMaxWidth().testTag("reminders_section"),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        SectionHeader(
            "Reminders", badge,
            if (badge?.contains("overdue") == true) Palette.red else Palette.muted,
            if (canAdd) ({ AddChip("Add", onAdd, Modifier.testTag("add_reminder")) }) else null
        )
        // The empty state always says there are no reminders. The follow-up hint shows only to
        // users who can add one.
        if (sorted.isEmpty()) {
            SoftCard(Modifier.fillMaxWidth(), padding = 14.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(Palette.surface),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Rounded.NotificationsNone, null, tint = Palette.muted)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text("No reminders yet", style = MaterialTheme.typography.titleMedium)
                        if (canAdd) {
                            Text(
                                "Set one so you never miss a follow-up.",
                                color = Palette.muted,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        } else {
            SoftCard(Modifier.fillMaxWidth(), padding = 4.dp) {
                sorted.forEachIndexed { idx, reminder ->
                    val state = LeadDetailLogic.reminderState(reminder, nowSec)
                    // Dividers go between rows, never above the first, so a single reminder has no
                    // divider.
                    if (idx > 0) HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = Palette.line
                    )
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp, vertical = 8.dp)
                            .testTag("reminder_${reminder.id}"),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CheckCircle(
                            checked = reminder.done,
                            onClick = { onToggle(reminder) }
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                formatDateTime(reminder.remindAt),
                                style = MaterialTheme.typography.titleMedium,
                                color = if (state == LeadDetailLogic.ReminderState.Done) Palette.faint else Palette.ink
                            )
                            // Blank reminder text shows no second line, so a reminder saved
                            // without text shows only its time.
                            if (reminder.text.isNotBlank()) {
                                Text(
                                    reminder.text,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = Palette.muted,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                        if (state == LeadDetailLogic.ReminderState.Overdue) {
                            Text(
                                "Overdue",
                                style = MaterialTheme.typography.labelMedium,
                                color = Palette.red,
                                modifier = Modifier.testTag("overdue_${reminder.id}")
                            )
                        }
                        // The delete button is not gated by canAdd, so users who cannot add
                        // reminders can still remove them.
                        IconButton(
                            onClick = { onDelete(reminder) },
                            modifier = Modifier.testTag("delete_reminder_${reminder.id}")
                        ) {
                            Icon(
                                Icons.Rounded.Delete,
                                contentDescription = "Delete reminder",
                                tint = Palette.faint,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

// Shows a glimpse of the lead's notes, pinned first, with a "See all" link
// and quick "Log call" / "Add" actions.
@Composable
fun NotesSection(
    notes: List<Note>,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    /** Read-only: hide the Add affordance; the note cards stay readable. */
    readOnly: Boolean = false,
    /** When set, a "Log call" chip is shown in the header. */
    onLogCall: (() -> Unit)? = null,
    title: String = "Notes & calls",
) {
    // Notes are reordered with pinned ones first. The preview and the "See all" count both come
    // from this list.
    val glimpse = LeadDetailLogic.pinnedFirst(notes)
    Column(
        modifier = modifier.fillMaxWidth().testTag("notes_section"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The subtitle is the note count, or null when there are no notes, which hides it.
        SectionHeader(title = title, subtitle = if (notes.isEmpty()) null else "${notes.size}") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                if (onLogCall != null) AddChip("Log call", onLogCall, Modifier.testTag("log_call"))
                if (!readOnly) AddChip("Add", onOpen, Modifier.testTag("note_open_add"))
            }
        }
        // The empty card opens the writer on tap only when the section is not read-only. Read-only
        // users see a shorter message and no tap target.
        if (notes.isEmpty()) {
            SoftCard(
                modifier = Modifier.fillMaxWidth().testTag("note_open"),
                padding = 14.dp, onClick = if (readOnly) null else onOpen,
            ) {
                Text(
                    if (readOnly) "No notes yet." else "No notes yet. Tap to write what you talked about: budget, timing, who decides.",
                    style = MaterialTheme.typography.bodyMedium, color = Palette.faint,
                )
            }
        }
        // glimpse of the most relevant notes (pinned first); full list one tap away
        glimpse.take(LeadDetailLogic.NOTES_PREVIEW).forEach { NoteCard(n = it, onClick = onOpen, preview = true) }
        // "See all" appears only when more notes exist than the preview shows. The full count is
        // shown in the link, and tapping opens the same sheet as the cards.
        if (glimpse.size > LeadDetailLogic.NOTES_PREVIEW) {
            Text(
                "See all ${glimpse.size} notes",
                style = MaterialTheme.typography.labelLarge,
                color = Palette.black,
                modifier = Modifier
                    .clip(CircleShape)
                    .bounceClick(onClick = onOpen)
                    .padding(horizontal = 6.dp, vertical = 4.dp)
                    .testTag("notes_all"),
            )
        }
    }
}

// Draws one note as a soft card with author, time, body and an optional call badge.
@Composable
fun NoteCard(
    n: Note,
    onClick: (() -> Unit)? = null,
    preview: Boolean = false,
    onStar: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    SoftCard(
        onClick = onClick,
        radius = 14.dp,
        color = if (n.important) Color(0xFFFFFBEB) else Palette.White,
        modifier = modifier.fillMaxWidth().testTag("note_${n.id}"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Notes without an author get "?" in the avatar and "Someone" as the name.
            Avatar(n.author ?: "?", size = 28.dp)
            Spacer(Modifier.width(10.dp))
            Text(
                n.author ?: "Someone", modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(timeAgo(n.createdAt), color = Palette.Faint, style = MaterialTheme.typography.bodySmall)
            // With onStar, the star becomes a button whose description and tint follow the
            // important flag. Without it, only important notes show a static star.
            if (onStar != null) {
                IconButton(
                    onClick = onStar,
                    modifier = Modifier.size(36.dp).testTag("note_star_${n.id}"),
                ) {
                    Icon(
                        Icons.Rounded.Star,
                        if (n.important) "Unstar update" else "Star update",
                        Modifier.size(18.dp),
                        tint = if (n.important) Color(0xFFE0A000) else Palette.Faint,
                    )
                }
            } else if (n.important) {
                Spacer(Modifier.width(6.dp))
                Icon(Icons.Rounded.Star, contentDescription = "Important", Modifier.size(18.dp), tint = Color(0xFFE0A000))
            }
        }
        Spacer(Modifier.height(8.dp))
        // Only call notes go through outcome parsing. A call note whose body yields no outcome
        // falls back to the plain body like any other note.
        val outcome = if (n.isCall) SalesLogic.outcomeOf(n.body) else null
        // Preview cards cap the body at three lines with an ellipsis. Full cards have no line cap.
        val lines = if (preview) 3 else Int.MAX_VALUE
        if (outcome != null) {
            OutcomeBadge(outcome, modifier = Modifier.testTag("call_badge_${n.id}"))
            // For call notes with an outcome, the badge stands in for the outcome and only the
            // second part of the parsed note is shown as the body. A blank remainder is left out.
            val body = SalesLogic.parseCallNote(n.body).second
            if (body.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    body, style = MaterialTheme.typography.bodyLarge,
                    maxLines = lines, overflow = TextOverflow.Ellipsis,
                )
            }
        } else {
            Text(n.body, style = MaterialTheme.typography.bodyLarge, maxLines = lines, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Label/value rows shown with a "show more" cap.
 */
@Composable
fun DetailsCard(rows: List<Pair<String, String>>, expanded: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().testTag("details_card"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The header shows the row count, or nothing when there are no rows.
        SectionHeader("Details", subtitle = rows.takeIf { it.isNotEmpty() }?.size?.toString())
        SoftCard(Modifier.fillMaxWidth().animateContentSize(), padding = 4.dp) {
            if (rows.isEmpty()) Text("No other details.", Modifier.padding(12.dp), color = Palette.muted)
            // Only the rows LeadDetailLogic.visible returns for the current expanded state and the
            // COLLAPSED_ROWS cap are drawn, each separated by a divider.
            LeadDetailLogic.visible(rows, expanded, LeadDetailLogic.COLLAPSED_ROWS).forEachIndexed { i, (label, value) ->
                if (i > 0) HorizontalDivider(modifier = Modifier.padding(horizontal = 12.dp), color = Palette.line)
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp), verticalAlignment = Alignment.Top) {
                    // Labels take 40% of the width and values 60%. Long labels wrap to two lines
                    // and long values to four before ellipsis.
                    Text(label, Modifier.weight(0.4f), style = MaterialTheme.typography.bodyMedium, color = Palette.faint, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(value, Modifier.weight(0.6f), style = MaterialTheme.typography.bodyMedium, maxLines = 4, overflow = TextOverflow.Ellipsis)
                }
            }
            val hidden = LeadDetailLogic.hidden(rows, expanded, LeadDetailLogic.COLLAPSED_ROWS)
            // The toggle shows when rows are hidden, or when the card is expanded with more than
            // six rows. The second case keeps "Show less" reachable after expanding a long list.
            if (hidden > 0 || (expanded && rows.size > 6)) {
                HorizontalDivider(modifier = Modifier.padding(horizontal = 12.dp), color = Palette.line)
                Row(
                    Modifier.fillMaxWidth().bounceClick(onClick = onToggle).padding(vertical = 12.dp).testTag("details_toggle"),
                    horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The collapsed label includes the hidden count. If hidden is 3, it reads
                    // "Show 3 more" with a down arrow.
                    Text(if (expanded) "Show less" else "Show $hidden more", style = MaterialTheme.typography.labelLarge, color = Palette.black)
                    Icon(if (expanded) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown, null, Modifier.size(20.dp), Palette.black)
                }
            }
        }
    }
}

/**
 * Holds the reminder's text, the chosen local date-time, which preset pill is selected, and the
 * state of the two-step picker. Save is offered only for a time still in the future. It hands back
 * the time as epoch seconds in the device zone, with the trimmed text.
 */
@Composable
private fun ReminderDialog(onDismiss: () -> Unit, onSave: (Long, String) -> Unit) {
    val zone = ZoneId.systemDefault()
    val reminderText = remember { mutableStateOf("") }
    val reminderAt = remember { mutableStateOf<LocalDateTime?>(null) }
    val reminderPreset = remember { mutableStateOf<Int?>(null) }
    val pickDate = remember { mutableStateOf(false) }
    val pickedDate = remember { mutableStateOf<LocalDate?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val time = reminderAt.value
            val enabled = time != null && time.atZone(zone).toEpochSecond() > Instant.now().epochSecond
            PrimaryButton(
                "Save",
                onClick = { reminderAt.value?.let { onSave(it.atZone(zone).toEpochSecond(), reminderText.value.trim()) } },
                enabled = enabled,
            )
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
            ) { Text("Cancel") }
        },
        title = { Text("Set a reminder", style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SoftField(
                    value = reminderText.value,
                    onValueChange = { reminderText.value = it },
                    label = "What should we remind you? (optional)",
                )
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The preset keys 1, 3 and 24 only mark which pill is selected. The time
                    // itself comes from reminderInHours or reminderTomorrow.
                    Pill("In 1 hour", selected = reminderPreset.value == 1, onClick = {
                        reminderPreset.value = 1; reminderAt.value = reminderInHours(1)
                    })
                    Pill("In 3 hours", selected = reminderPreset.value == 3, onClick = {
                        reminderPreset.value = 3; reminderAt.value = reminderInHours(3)
                    })
                    Pill("Tomorrow 10 AM", selected = reminderPreset.value == 24, onClick = {
                        reminderPreset.value = 24; reminderAt.value = reminderTomorrow(10)
                    })
                }
                SoftButton("Pick date & time", onClick = { pickDate.value = true }, modifier = Modifier.fillMaxWidth())
                // The chosen time is echoed back in the formatted style used for reminders, so the
                // user can confirm it before saving.
                reminderAt.value?.let {
                    Text(
                        "Reminder: ${formatDateTime(it.atZone(zone).toEpochSecond())}",
                        color = Palette.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
        shape = cardShape,
        containerColor = Palette.white,
    )

    // Step 1: pick a date.
    if (pickDate.value) {
        // The picker starts with today selected. It is created each time the flag turns on, so an
        // earlier pick is not carried over.
        val dateState = rememberDatePickerState(
            initialSelectedDateMillis = System.currentTimeMillis(),
        )
        DatePickerDialog(
            onDismissRequest = { pickDate.value = false },
            confirmButton = {
                PrimaryButton("OK", onClick = {
                    val ms = dateState.selectedDateMillis
                    if (ms != null) pickedDate.value = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
                    pickDate.value = false
                })
            },
            dismissButton = {
                TextButton(
                    onClick = { pickDate.value = false },
                ) { Text("Cancel") }
            },
        ) {
            DatePicker(
                state = dateState,
                colors = DatePickerDefaults.colors(
                    selectedDayContentColor = Palette.white,
                    selectedDayContainerColor = Palette.black,
                    todayContentColor = Palette.black,
                    todayDateBorderColor = Palette.black,
                ),
            )
        }
    }

    // Step 2: pick a time for the chosen date.
    pickedDate.value?.let { d ->
        val timeState = rememberTimePickerState(initialHour = (LocalTime.now().hour + 1) % 24, initialMinute = 0, is24Hour = false)
        AlertDialog(
            onDismissRequest = { pickedDate.value = null },
            confirmButton = {
                PrimaryButton("OK", onClick = {
                    reminderAt.value = d.atTime(timeState.hour, timeState.minute)
                    reminderPreset.value = null
                    pickedDate.value = null
                })
            },
            dismissButton = {
                TextButton(
                    onClick = { pickedDate.value = null },
                ) { Text("Cancel") }
            },
            title = { Text("Pick a time", style = MaterialTheme.typography.titleMedium) },
            text = { TimePicker(state = timeState) },
            shape = cardShape,
            containerColor = Palette.white,
        )
    }
}
