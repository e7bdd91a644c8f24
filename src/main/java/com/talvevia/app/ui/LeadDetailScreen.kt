package com.talvevia.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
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

@Composable
fun LeadDetailScreen(vm: AppViewModel, id: Int) {
    BackHandler { vm.pop() }
    val context = LocalContext.current
    // Reuse the loaded detail only if it belongs to this id. A detail left over from another lead
    // counts as not loaded, so the spinner or offline state shows instead of the wrong lead.
    val detail = vm.detail?.takeIf { it.lead.id == id }
    val lead = detail?.lead
    val project = lead?.let { vm.projectOf(it) }
    val rights = TeamLogic.leadRights(vm.access)
    var menu by remember { mutableStateOf(false) }
    var edit by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var reminderSheet by remember { mutableStateOf(false) }
    // These rememberSaveable values survive configuration changes and process recreation. The
    // plain remember values above (menu, edit form, delete confirmation, reminder dialog) reset to
    // closed.
    var newNote by rememberSaveable { mutableStateOf("") }
    var setFollowUp by rememberSaveable { mutableStateOf(false) }
    var writeNoteSheet by rememberSaveable { mutableStateOf(false) }
    var whatsSheet by rememberSaveable { mutableStateOf(false) }
    var planVisit by rememberSaveable { mutableStateOf(false) }
    var editingVisitId by rememberSaveable { mutableStateOf<Int?>(null) }
    var viewingVisitId by rememberSaveable { mutableStateOf<Int?>(null) }
    var showAllDetails by rememberSaveable { mutableStateOf(false) }
    var showTimeline by rememberSaveable { mutableStateOf(false) }
    // Held with plain remember, so an open call-note dialog is dropped on recreation.
    var callNoteTarget by remember { mutableStateOf<CallEntry?>(null) }
    val visitActions = rememberVisitActions(
        vm,
        onView = { viewingVisitId = it.id },
        onEdit = { editingVisitId = it.id },
    )

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(onClick = { vm.pop() }) { Back() }
            Spacer(Modifier.weight(1f))
            // The overflow button appears only when at least one item would be in it. Each item is
            // also gated on its own right.
            if (rights.edit || rights.delete) {
                Box {
                    IconButton(onClick = { menu = true }, modifier = Modifier.testTag("lead_menu")) {
                        Icon(Icons.Rounded.MoreVert, contentDescription = "More")
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, modifier = Modifier.background(Palette.white)) {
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

        if (detail == null || lead == null) {
            val offline = vm.detailOffline
            // The offline placeholder appears only when the failed load was for this same id. Any
            // other value, including null, keeps the spinner while loading is still expected.
            if (offline != null && offline == id) {
                OfflineLeadState(vm.knownLead(id), vm.countryCode) { vm.loadDetail(id) }
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Palette.black, strokeWidth = 2.dp)
                }
            }
        } else {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                LeadHero(lead, modifier = Modifier.appear(0))
                // Shares appear index 0 with the hero card, so both animate in together.
                if (!rights.edit) ViewOnlyNote(modifier = Modifier.appear(0))
                if (lead.phone != null || lead.email != null) {
                    Row(Modifier.appear(1), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        if (lead.phone != null) {
                            PrimaryButton("Call", { vm.callStarted(lead); dial(context, lead.phone) }, Modifier.widthIn(min = 104.dp).testTag("lead_call")) { CallIcon(18.dp) }
                            SoftButton("WhatsApp", { vm.whatsappSent(lead); openWhatsApp(context, lead.phone, vm.countryCode, lead.name) }, Modifier.weight(1f).height(54.dp).testTag("lead_whatsapp")) { WhatsAppIcon(18.dp) }
                        }
                        if (lead.email != null) {
                            // With no phone, email takes the wide slot. Otherwise it shrinks to a
                            // round 54dp button next to the call and WhatsApp buttons.
                            if (lead.phone == null) {
                                SoftButton("Email", { openEmail(context, lead.email) }, Modifier.weight(1f).height(54.dp)) { Icon(Icons.Rounded.MailOutline, contentDescription = null, modifier = Modifier.size(18.dp)) }
                            } else {
                                RoundIconButton(Icons.Rounded.MailOutline, "Email", { openEmail(context, lead.email) }, size = 54.dp)
                            }
                        }
                    }
                }
                // The AI card is shown only when AI is explicitly enabled. A null setting hides
                // it.
                if (vm.ai?.enabled == true) {
                    val brief = vm.briefFor(detail)
                    LeadAiCard(
                        brief = brief?.text,
                        busy = vm.briefBusy,
                        onGenerate = { vm.generateBrief(lead, brief) },
                        onWriteMessage = if (lead.phone != null) {
                            {
                                // Clear any earlier draft before loading options, so the sheet
                                // never opens showing a draft from a previous session.
                                vm.setWhatsappDraft(null)
                                vm.loadWhatsappOptions(lead.id)
                                whatsSheet = true
                            }
                        } else null,
                        modifier = Modifier.appear(1),
                        meta = brief?.meta(),
                        stale = brief?.newerActivity == true,
                    )
                }
                LeadVisitsSection(
                    visits = detail.visits,
                    canManage = vm.access.canEditLeads,
                    actions = visitActions,
                    onPlan = { planVisit = true },
                    modifier = Modifier.appear(2),
                )
                val team = vm.team
                // Only members assignable to this lead's project are offered. A missing team gives
                // an empty list.
                val assignables = TeamLogic.assignable(team?.members ?: emptyList(), lead.projectId)
                PipelineCard(lead, project, assignables, vm.me?.user?.id, { vm.setStatus(lead, it) }, { vm.assign(lead, it) }, modifier = Modifier.appear(2), editable = rights.changeStatus, canAssign = rights.assign)
                RemindersSection(
                    reminders = detail.reminders,
                    nowSec = Instant.now().epochSecond,
                    onAdd = { reminderSheet = true },
                    onToggle = { vm.setReminderDone(it, !it.done) },
                    onDelete = { vm.deleteReminder(it) },
                    modifier = Modifier.appear(3),
                    editable = rights.notes,
                )
                // A null call list means calls have no section of their own. The notes section
                // then takes over: its heading becomes "Notes & calls" and it carries the log-call
                // action.
                detail.calls?.let { calls ->
                    CallLogSection(
                        calls = calls,
                        meId = vm.me?.user?.id,
                        modifier = Modifier.appear(4),
                        onLog = if (rights.notes) ({ vm.openCallSheet(lead) }) else null,
                        onNote = if (rights.notes) ({ entry -> callNoteTarget = entry }) else null,
                    )
                }
                NotesSection(
                    notes = LeadDetailLogic.writtenNotes(detail.notes, detail.calls != null),
                    onWrite = { writeNoteSheet = true },
                    modifier = Modifier.appear(4),
                    locked = !rights.notes,
                    onLogCall = if (rights.notes && detail.calls == null) ({ vm.openCallSheet(lead) }) else null,
                    heading = if (detail.calls == null) "Notes & calls" else "Notes",
                )
                DetailsCard(
                    LeadDetailLogic.detailRows(lead, project),
                    expanded = showAllDetails,
                    onToggle = { showAllDetails = !showAllDetails },
                    modifier = Modifier.appear(5),
                )
                ActivityTimeline(
                    activityOnly = LeadDetailLogic.activityOnly(detail.notes),
                    expanded = showTimeline,
                    onToggle = { showTimeline = !showTimeline },
                    modifier = Modifier.appear(6),
                )
                // Leaves 72dp instead of 24dp at the bottom while offline.
                Spacer(Modifier.height(if (vm.offline) 72.dp else 24.dp))
            }

            if (edit) {
                LeadFormSheet(
                    "Edit lead", "Save changes",
                    lead, project, vm.projects, vm.countryCode, vm.leadBusy,
                    { edit = false },
                ) { projectId, name, phone, email, status, notes, fields ->
                    vm.updateLead(lead, projectId, name, phone, email, status, notes, fields) { edit = false }
                }
            }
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
            callNoteTarget?.let { entry ->
                CallNoteDialog(
                    entry = entry,
                    busy = vm.callBusy,
                    onDismiss = { callNoteTarget = null },
                    onSave = { text -> vm.updateCallNote(entry, text) { callNoteTarget = null } },
                )
            }
            if (writeNoteSheet) {
                val now = LocalDateTime.now()
                // Offer a follow-up only when the note text names a time still ahead.
                val followUp = remember(newNote) {
                    // Without the notes right no follow-up is suggested, so the sheet gets null
                    // for both the description and the action.
                    if (rights.notes) ChatLogic.followUpFromText(newNote, now)?.takeIf { it.isAfter(now) } else null
                }
                NotesSheet(
                    LeadDetailLogic.writtenNotes(detail.notes, false),
                    newNote,
                    { newNote = it },
                    setFollowUp,
                    { setFollowUp = it },
                    {
                        // Whitespace-only notes are ignored. On success both the text and the
                        // follow-up checkbox are reset.
                        val c = newNote.trim()
                        if (c.isNotEmpty()) vm.addNote(lead, c, if (setFollowUp) FollowUpTimes.defaultSeconds else null) { newNote = ""; setFollowUp = false }
                    },
                    { note -> vm.deleteNote(lead, note) },
                    { writeNoteSheet = false },
                    !rights.notes,
                    if (followUp != null) FollowUpTimes.describe(followUp, now) else null,
                    if (followUp != null) ({ vm.addNoteWithFollowUp(lead, newNote.trim(), followUp) { newNote = ""; setFollowUp = false } }) else null,
                )
            }
            // Copy the phone into a local val so it smart-casts to non-null inside the send
            // lambda. The sheet stays hidden for a lead without a phone even if whatsSheet is set.
            val phone = lead.phone
            if (whatsSheet && phone != null) {
                WhatsAppDraftSheet(
                    lead.name,
                    vm.whatsappDraft,
                    vm.draftBusy,
                    { tone, language, goal -> vm.draftWhatsapp(lead, tone, language, goal) },
                    { text ->
                        vm.whatsappSent(lead, text)
                        // The message sent is the text chosen in the sheet. The sheet closes only
                        // after WhatsApp has been asked to open.
                        openWhatsApp(context, phone, vm.countryCode, text)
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
            // A stored id that no longer matches any visit gives null, for example after the visit
            // was deleted. Closing either sheet clears both ids.
            VisitSheets(
                vm,
                detail.visits.firstOrNull { it.id == editingVisitId },
                detail.visits.firstOrNull { it.id == viewingVisitId },
            ) {
                editingVisitId = null
                viewingVisitId = null
            }
            if (reminderSheet) {
                ReminderDialog(
                    { reminderSheet = false },
                    { at, text -> vm.addReminder(lead, at, text) { reminderSheet = false } },
                )
            }
        }
    }
}

fun LazyListScope.notesBlock(
    notes: List<Note>,
    notesOpen: Boolean,
    onToggle: () -> Unit,
    onWrite: () -> Unit,
    vm: AppViewModel,
) {
    item {
        HorizontalDivider(color = Palette.divider)
        // The count is shown only while collapsed. The expanded header drops it.
        Text(
            if (notesOpen) "▾  Notes & activity" else "▸  Notes & activity (${notes.size})",
            color = Palette.black,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.testTag("notes_toggle").padding(vertical = 10.dp).fillMaxWidth().clickableNoRipple(onToggle),
        )
    }
}

fun LazyListScope.noteInputBlock(
    newNote: String,
    setNewNote: (String) -> Unit,
    setFollowUp: Boolean,
    setSetFollowUp: (Boolean) -> Unit,
    noteBusy: Boolean,
    vm: AppViewModel,
    lead: Lead,
) {
    item {
        Column {
            BoxedField("Write a note…", newNote, setNewNote, modifier = Modifier.testTag("note_input"), minHeight = 52.dp, keyboardType = KeyboardType.Text, imeAction = ImeAction.Done)
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CheckBoxInput(setFollowUp) { setSetFollowUp(it) }
                Text("Set follow-up if lead shows interest", color = Palette.grey900, fontSize = 13.sp)
            }
            PrimaryButton(
                if (noteBusy) "Saving…" else "Save note",
                {
                    val c = newNote.trim()
                    // Only the text is cleared on success. The follow-up checkbox keeps its value
                    // for the next note.
                    if (c.isNotEmpty()) vm.addNote(lead, c, if (setFollowUp) FollowUpTimes.defaultSeconds else null) { setNewNote("") }
                },
                Modifier.testTag("note_save"),
                enabled = newNote.trim().isNotEmpty() && !noteBusy,
                loading = noteBusy,
            )
        }
    }
}

fun LazyListScope.detailsBlock(
    lead: Lead?,
    project: Project?,
    detailsRows: List<Pair<String, String>>,
    showAllDetails: Boolean,
    setShowAllDetails: (Boolean) -> Unit,
) {
    // Emits no items at all while the lead is unknown, so the header is not shown either.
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
            // The -8dp spacing pulls each row 8dp into the one above, tightening the 8dp vertical
            // row padding. The whole list is capped at 320dp tall.
            Column(verticalArrangement = Arrangement.spacedBy(-8.dp), modifier = Modifier.heightIn(max = 320.dp).padding(bottom = 6.dp)) {
                detailsRows.forEach { (k, v) ->
                    Column {
                        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                            // A fixed 110dp label column keeps values aligned across rows.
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

@Composable
fun DetailsCard(
    rows: List<Pair<String, String>>,
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.shadow(1.dp, Shapes.card).background(Palette.white, Shapes.card).border(1.dp, Palette.divider, Shapes.card).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The whole header row toggles expansion. The chevron only mirrors the state.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickableNoRipple(onToggle)) {
            Text("Details", color = Palette.black, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Chevron(expanded, Palette.muted, 16.dp)
        }
        AnimatedVisibility(visible = expanded, enter = ThemedMotion.sheetEnter, exit = ThemedMotion.sheetExit) {
            Column(Modifier.padding(top = 6.dp)) { KeyValueList(rows, valueColor = Palette.grey900) }
        }
    }
}

@Composable
fun ActivityTimeline(
    activityOnly: List<Note>,
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.shadow(1.dp, Shapes.card).background(Palette.white, Shapes.card).border(1.dp, Palette.divider, Shapes.card).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickableNoRipple(onToggle)) {
            Text("Activity timeline", color = Palette.black, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            // The count stays visible while collapsed, so activity can be seen without expanding.
            Text("${activityOnly.size}", color = Palette.muted, fontSize = 12.sp)
            Spacer(Modifier.width(6.dp))
            Chevron(expanded, Palette.muted, 16.dp)
        }
        AnimatedVisibility(visible = expanded, enter = ThemedMotion.sheetEnter, exit = ThemedMotion.sheetExit) {
            Column(Modifier.padding(top = 2.dp)) {
                // With an empty list the count above reads 0 and this placeholder shows when
                // expanded.
                if (activityOnly.isEmpty()) {
                    Text("No activity yet.", color = Palette.muted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp))
                } else {
                    activityOnly.forEach { n ->
                        Column {
                            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                                // A fixed 86dp time column keeps the bodies aligned. Long bodies
                                // are cut at three lines.
                                Text(com.talvevia.app.data.timeAgo(n.createdAt), color = Palette.muted, fontSize = 12.5.sp, modifier = Modifier.width(86.dp))
                                Text(n.body, color = Palette.grey800, fontSize = 12.5.sp, maxLines = 3, modifier = Modifier.weight(1f))
                            }
                            HorizontalDivider(color = Palette.divider, thickness = 0.5.dp)
                        }
                    }
                }
            }
        }
    }
}
