/*
 * Three Compose cards drive a chat-side flow, and each keeps its drafts in local remembered state
 * and reports them through one callback: onSave, onPick or onAdd. The caller owns persistence and
 * passes back saving and error, which the cards only display. A time written in the note text is
 * parsed by ChatLogic.followUpFromText and becomes the default follow-up when no chip overrides
 * it. Every follow-up is sent as epoch seconds in the system default zone. The private helpers
 * EarlierNotes, NoteLine and WhatsAppChip render pieces that the cards share.
 */
package com.talvevia.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.R
import com.talvevia.app.data.ChatLogic
import com.talvevia.app.data.Lead
import com.talvevia.app.data.LeadDetail
import com.talvevia.app.data.Note
import com.talvevia.app.data.PhoneUtils
import com.talvevia.app.data.Project
import com.talvevia.app.data.SalesLogic
import com.talvevia.app.data.timeAgo
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Quick cards for a WhatsApp chat: save a note on a known lead, pick among
// leads sharing a name, or add the chat as a new lead.

private val WaGreen = Color(0xFF1B7F45)
/**
 * Chip background paired with WaGreen, which tints the chip's icon and label.
 */
private val WaSoft = Color(0xFFE3F6EA)

/**
 * Renders as a short weekday plus 12-hour clock, such as "Tue 4:00 PM". Locale.ENGLISH fixes the
 * day and AM/PM names whatever the device language is.
 */
internal val suggestFmt = DateTimeFormatter.ofPattern("EEE h:mm a", Locale.ENGLISH)

/**
 * Card for a chat that matches a known lead: note, important flag, stage
 * move and follow-up, saved together.
 */
@Composable
fun ChatLeadCard(
    detail: LeadDetail,
    project: Project?,
    saving: Boolean,
    error: String?,
    onSave: (note: String, important: Boolean, newStatus: String?, followUpAt: Long?) -> Unit,
    onToggleImportant: (Note) -> Unit,
    onOpenLead: () -> Unit,
    onClose: () -> Unit,
    now: () -> LocalDateTime = { LocalDateTime.now() },
) {
    // The drafts below are remembered without keys, so they persist across recompositions until
    // the card leaves composition.
    val lead = detail.lead
    var note by remember { mutableStateOf("") }
    var important by remember { mutableStateOf(false) }
    // null = leave the stage where it is.
    var statusOverride by remember { mutableStateOf<String?>(null) }
    // null = default: the note's time when it names one, else no follow-up.
    var follow by remember { mutableStateOf<Follow?>(null) }

    // This is recomputed only when the note text changes, and now() is read at that moment, so a
    // parsed time is relative to the last edit. Example: the user picks FromNote and then deletes
    // the time from the note. keywordAt becomes null, takeUnless drops the pick, and the default
    // Preset(None) applies.
    val keywordAt = remember(note) { ChatLogic.followUpFromText(note, now()) }
    // A note-derived pick falls back to the default once the note no longer names a time.
    val effectiveFollow = follow?.takeUnless { it is Follow.FromNote && keywordAt == null }
        ?: if (keywordAt != null) Follow.FromNote else Follow.Preset(SalesLogic.FollowUp.None)
    // This is empty when project is null or has no pipeline, which hides the whole stage section.
    val pipeline = project?.pipeline.orEmpty()

    // The 640dp cap plus verticalScroll makes tall content scroll inside the card. The padding
    // comes after the scroll, so it sits inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 640.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(top = 12.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(lead.name, 50.dp, true)
            Spacer(Modifier.width(12.dp))
            // The weight takes the width left after the avatar and close button, so a long name
            // ellipsizes instead of pushing the button off.
            Column(Modifier.weight(1f)) {
                Text(lead.name, style = MaterialTheme.typography.titleLarge, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.testTag("chat_lead_name"))
                // Null parts are dropped before joining. A lead with a status label and an
                // assignee but no project shows "<status> · with <assignee>".
                Text(
                    listOfNotNull(lead.statusLabel, lead.projectName, lead.assigneeName?.let { "with $it" })
                        .joinToString(" · "),
                    color = Palette.muted, style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // Closing discards the drafts; nothing is sent to onSave.
            IconButton(onClick = onClose, modifier = Modifier.testTag("chat_close")) {
                Icon(Icons.Rounded.Close, contentDescription = "Close")
            }
        }

        WhatsAppChip("From your WhatsApp chat")

        // What was discussed — the latest notes, with the rest folded away.
        EarlierNotes(notes = ChatLogic.cardNotes(detail.notes), onToggleImportant = onToggleImportant)

        // take(2000) silently truncates longer input, such as a large paste, rather than rejecting
        // it.
        SoftField(
            note,
            { note = it.take(2000) },
            "What did they say?",
            Modifier.testTag("chat_note"),
            false,
        )

        // Important toggle.
        val importantBg = if (important) Color(0xFFFFF4D6) else Palette.surface
        // Tapping flips only the local flag. It is sent with onSave only when the note is
        // non-blank.
        Row(
            Modifier
                .clip(CircleShape)
                .background(importantBg)
                .clickable { important = !important }
                .padding(horizontal = 12.dp, vertical = 7.dp)
                .testTag("chat_important"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, with a null contentDescription, because the text beside it
            // labels the chip.
            Icon(
                if (important) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = if (important) Color(0xFFE0A100) else Palette.muted,
            )
            Spacer(Modifier.width(6.dp))
            Text("Mark important", color = Palette.ink, style = MaterialTheme.typography.labelLarge)
        }

        // Stage — only when there is a pipeline to move within.
        if (pipeline.isNotEmpty()) {
            SectionLabel("Move to")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                pipeline.forEach { pStatus ->
                    val current = statusOverride ?: lead.status
                    // current is either the override or the lead's own status, so exactly one pill
                    // is highlighted when lead.status is a pipeline key. If lead.status matches no
                    // key and nothing is overridden, no pill is highlighted.
                    val picked = current == pStatus.key
                    StagePill(
                        pStatus.label,
                        null,
                        pStatus.color,
                        picked,
                        onClick = {
                            // Tapping the lead's own stage clears the move.
                            statusOverride = if (pStatus.key == lead.status) null else pStatus.key
                        },
                        modifier = Modifier.testTag("chat_status_${pStatus.key}"),
                    )
                }
            }
        }

        // The chips get both the parsed time and the effective pick. Any choice is written into
        // follow, replacing the default.
        SectionLabel("Follow up")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LeadFollowChips(keywordAt, effectiveFollow, onSelect = { follow = it })
        }
        // The hint shows only while the note-derived time is the one in use. Picking a preset
        // hides it.
        if (keywordAt != null && effectiveFollow == Follow.FromNote) {
            Text("Follow-up time read from your note", color = Palette.faint,
                style = MaterialTheme.typography.bodySmall)
        }

        // The error text comes from the caller and is shown just above the buttons.
        if (error != null) {
            Text(error, color = Palette.red, style = MaterialTheme.typography.bodySmall)
        }

        // This is computed during composition. A preset's now() therefore reflects the last
        // recomposition, not the moment Save is tapped, and the onClick lambda captures this
        // value. The when covers only FromNote and Preset, and FromNote converts keywordAt in the
        // system zone to epoch seconds.
        val followUpAt = when (effectiveFollow) {
            Follow.FromNote -> keywordAt?.atZone(ZoneId.systemDefault())?.toEpochSecond()
            is Follow.Preset -> SalesLogic.followUpAt(effectiveFollow.followUp, now(), ZoneId.systemDefault())
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            // Opening the lead does not save the drafts.
            SoftButton(
                text = "Open lead",
                onClick = onOpenLead,
                modifier = Modifier.weight(1f).height(54.dp).testTag("chat_open"),
            )
            // The button is enabled when there is anything to send: a non-blank note, a stage move
            // or a non-null followUpAt. With a blank note, no move and a null followUpAt it stays
            // disabled. The note is passed untrimmed, and loading mirrors the caller's saving
            // flag.
            PrimaryButton(
                text = "Save",
                onClick = {
                    // Important only counts when there is a note to mark.
                    onSave(
                        note, important && note.isNotBlank(),
                        statusOverride, followUpAt,
                    )
                },
                modifier = Modifier.weight(1.3f).testTag("chat_save"),
                enabled = note.isNotBlank() || statusOverride != null || followUpAt != null, loading = saving,
            )
        }
    }
}

/** Notes shown before the list is expanded. */
private const val EARLIER_NOTES_SHOWN = 2

/**
 * The conversation so far: the latest notes, with the rest folded away.
 * Shows a short hint when there are none.
 */
@Composable
private fun EarlierNotes(notes: List<Note>, onToggleImportant: (Note) -> Unit) {
    // This is an early return, so with no notes only the hint renders and the expanded state below
    // is never created.
    if (notes.isEmpty()) {
        Text(
            "No notes yet. Add the first one below.",
            color = Palette.faint,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.testTag("chat_no_notes"),
        )
        return
    }
    // The expanded state is local and starts collapsed each time the card enters composition.
    var expanded by remember { mutableStateOf(false) }
    // This animates the chevron between 0 and 180 degrees, so it points up while expanded.
    val chevron by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f, label = "notesChevron",
    )
    // animateContentSize smooths the height change when the hidden notes slide in or out.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Palette.surface)
            .animateContentSize()
            .testTag("chat_notes"),
    ) {
        // The header is clickable only when some notes are hidden. With 2 or fewer notes, all of
        // them already show.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = notes.size > EARLIER_NOTES_SHOWN) { expanded = !expanded }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count is the full list size. With 5 notes the header reads "Earlier notes · 5",
            // 2 lines show, and 3 sit in the expandable part.
            Text("Earlier notes · ${notes.size}", color = Palette.muted,
                style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
            if (notes.size > EARLIER_NOTES_SHOWN) {
                Text(if (expanded) "Show less" else "All notes", color = Palette.pickedInk,
                    style = MaterialTheme.typography.labelMedium)
                Icon(Icons.Rounded.ExpandMore, contentDescription = null,
                    modifier = Modifier.size(18.dp).rotate(chevron), tint = Palette.pickedInk)
            }
        }
        // These are the first entries of the list in the order ChatLogic.cardNotes returned them.
        // They stay visible whether or not the list is expanded.
        notes.take(EARLIER_NOTES_SHOWN).forEach { NoteLine(it, onToggleImportant) }
        AnimatedVisibility(
            visible = expanded,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically(),
        ) {
            // The 260dp cap gives this inner scroll a bounded viewport inside the card's own
            // scrolling column.
            Column(Modifier.heightIn(max = 260.dp).verticalScroll(rememberScrollState())) {
                notes.drop(EARLIER_NOTES_SHOWN).forEach { NoteLine(it, onToggleImportant) }
            }
        }
        // This adds bottom space so the last note line does not touch the rounded edge.
        Spacer(Modifier.height(6.dp))
    }
}

/**
 * Each note's body is cut at 4 lines. Beneath it is a meta line, and a star button appears only on
 * non-call notes.
 */
@Composable
private fun NoteLine(note: Note, onToggleImportant: (Note) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, end = 6.dp, top = 4.dp, bottom = 4.dp)
            .testTag("chat_note_${note.id}"),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f)) {
            Text(note.body, style = MaterialTheme.typography.bodyMedium,
                maxLines = 4, overflow = TextOverflow.Ellipsis)
            // Call notes get a "Logged" prefix, and a null author is dropped. Example: a call note
            // with no author reads "Logged · <time ago>".
            Text(
                listOfNotNull(
                    if (note.isCall) "Logged" else null,
                    note.author,
                    timeAgo(note.createdAt),
                ).joinToString(" · "),
                color = Palette.faint, style = MaterialTheme.typography.bodySmall,
            )
        }
        if (!note.isCall) {
            // Call-log lines cannot be marked important.
            IconButton(onClick = { onToggleImportant(note) }, modifier = Modifier.size(34.dp)) {
                // There is no local state here. The star reflects note.important as passed in, so
                // it changes only after onToggleImportant leads the caller to supply an updated
                // Note.
                Icon(
                    if (note.important) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                    contentDescription = if (note.important) "Important" else "Mark important",
                    modifier = Modifier.size(18.dp),
                    tint = if (note.important) Color(0xFFE0A100) else Palette.faint,
                )
            }
        }
    }
}

/**
 * A rounded pill with the WhatsApp drawable and a label, both tinted WaGreen. The icon is
 * decorative.
 */
@Composable
private fun WhatsAppChip(label: String) {
    Row(
        Modifier.clip(CircleShape).background(WaSoft).padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(R.drawable.ic_whatsapp), contentDescription = null,
            modifier = Modifier.size(14.dp), tint = WaGreen)
        Spacer(Modifier.width(6.dp))
        Text(label, color = WaGreen, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * The picker: several leads share this name, so nothing is saved until
 * the user says which one.
 */
@Composable
fun ChatPickCard(name: String, leads: List<Lead>, onPick: (Lead) -> Unit, onClose: () -> Unit) {
    // The outer column does not scroll. Only the lead list below does, capped at 420dp.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp).padding(top = 12.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The name is shown as given, for example "Which <name>?", with the count of
                // matching leads underneath.
                Text("Which $name?", style = MaterialTheme.typography.titleLarge)
                Text("${leads.size} leads have this name", color = Palette.muted,
                    style = MaterialTheme.typography.bodyMedium)
            }
            IconButton(onClick = onClose) { Icon(Icons.Rounded.Close, contentDescription = "Close") }
        }
        Column(
            Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each row hands its own lead to onPick. The subtitle tells same-name leads apart by
            // formatted phone, project and status, with null parts dropped.
            leads.forEach { lead ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(Palette.surface)
                        .clickable { onPick(lead) }
                        .padding(12.dp)
                        .testTag("chat_pick_${lead.id}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(lead.name, size = 40.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(lead.name, style = MaterialTheme.typography.titleSmall)
                        Text(
                            listOfNotNull(
                                lead.phone?.let { PhoneUtils.display(it) },
                                lead.projectName,
                                lead.statusLabel,
                            ).joinToString(" · "),
                            color = Palette.muted, style = MaterialTheme.typography.bodySmall,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A form for adding the chat's contact as a new lead, prefilled from the chat's name and phone.
 * Add is enabled only when the name is non-blank and PhoneUtils.clean accepts the phone text. The
 * follow-up defaults to the time written in the note when no chip is chosen.
 */
@Composable
fun ChatNewLeadCard(
    name: String?, phone: String?, projects: List<Project>,
    /** Preselected project, used when it is in [projects]; otherwise the first one is. */
    initialProjectId: Int?,
    saving: Boolean, error: String?,
    onAdd: (name: String, phone: String, projectId: Int?, note: String, followUpAt: Long?) -> Unit,
    onClose: () -> Unit,
    now: () -> LocalDateTime = { LocalDateTime.now() },
) {
    // Prefilled from the chat.
    var contactName by remember { mutableStateOf(name.orEmpty()) }
    // The phone is held in display form for editing and is cleaned again from this text on every
    // composition.
    var contactPhone by remember { mutableStateOf(phone?.let { PhoneUtils.display(it) }.orEmpty()) }
    // This resolves once, because it is remembered without keys. Example: initialProjectId 7 with
    // projects [3, 5] gives 3, and an empty list gives null. Later changes to projects do not
    // reset the selection.
    var projectId by remember {
        mutableStateOf(
            initialProjectId?.takeIf { id -> projects.any { it.id == id } } ?: projects.firstOrNull()?.id,
        )
    }
    // None here means "no chip chosen", which makes the note's own time, if any, the follow-up.
    var followUp by remember { mutableStateOf(SalesLogic.FollowUp.None) }
    var note by remember { mutableStateOf("") }
    // As on the lead card, this is reparsed only when the note text changes, relative to now() at
    // that moment.
    val keywordAt = remember(note) { ChatLogic.followUpFromText(note, now()) }
    // A null result disables Add. This follows the field as the user edits it.
    val cleanedPhone = PhoneUtils.clean(contactPhone)
    // The title comes from the original arguments, not the edited fields. Typing a new name leaves
    // it unchanged, and with neither name nor phone it reads "New lead".
    val title = name ?: phone?.let { PhoneUtils.display(it) } ?: "New lead"

    // Unlike the lead card there is no height cap, so this column scrolls within whatever height
    // its container gives it.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp).padding(top = 12.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleLarge, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.testTag("chat_new_title"))
                Text("Not in your leads yet", color = Palette.muted,
                    style = MaterialTheme.typography.bodyMedium)
            }
            IconButton(onClick = onClose, modifier = Modifier.testTag("chat_close")) {
                Icon(Icons.Rounded.Close, contentDescription = "Close")
            }
        }

        WhatsAppChip("Add this chat as a lead")

        // Names are capped at 120 characters. The value is trimmed only when it is sent.
        SoftField(contactName, { contactName = it.take(120) }, "Name",
            modifier = Modifier.testTag("chat_new_name"),
            leadingIcon = { Icon(Icons.Rounded.Person, contentDescription = null) })
        // take(20) bounds the display-form text, and the phone keyboard limits what is easy to
        // type.
        SoftField(contactPhone, { contactPhone = it.take(20) }, "Phone number",
            leadingIcon = { Icon(Icons.Rounded.Phone, contentDescription = null) },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone),
            modifier = Modifier.testTag("chat_new_phone"))

        // The chooser appears only with two or more projects. With one, that project is
        // preselected with no chips. With none, projectId stays null.
        if (projects.size > 1) {
            SectionLabel("Project")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                projects.forEach { p ->
                    Pill(p.name, selected = projectId == p.id, onClick = { projectId = p.id },
                        modifier = Modifier.testTag("chat_project_${p.id}"))
                }
            }
        }

        // The note is capped at 2000 characters, like the lead card's note, and is sent untrimmed.
        SoftField(note, { note = it.take(2000) }, "Add a note (optional)",
            Modifier.testTag("chat_new_note"), false)
        SectionLabel("Follow up")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chips reflect and replace the local followUp choice.
            NewLeadFollowChips(followUp, onSelect = { followUp = it })
        }
        // Example: a parsed time on a Tuesday afternoon shows "Follow-up set for Tue 4:00 PM from
        // your note". Choosing any chip other than None hides this.
        if (keywordAt != null && followUp == SalesLogic.FollowUp.None) {
            // The note carried a time of its own, so say what was picked.
            Text("Follow-up set for ${suggestFmt.format(keywordAt)} from your note",
                color = Palette.pickedInk, style = MaterialTheme.typography.bodySmall)
        }

        if (error != null) {
            Text(error, color = Palette.red, style = MaterialTheme.typography.bodySmall)
        }
        // The name is trimmed and the cleaned phone is sent, along with the note and the resolved
        // follow-up.
        PrimaryButton(
            text = "Add lead",
            onClick = {
                // No chip picked: the time written in the note, if any.
                val followUpAt = if (followUp == SalesLogic.FollowUp.None) {
                    // The parsed time is converted in the system zone to epoch seconds, or null
                    // when the note names no time.
                    keywordAt?.atZone(ZoneId.systemDefault())?.toEpochSecond()
                } else {
                    // Unlike the lead card, a preset here reads now() at the moment Add is tapped.
                    SalesLogic.followUpAt(followUp, now(), ZoneId.systemDefault())
                }
                onAdd(contactName.trim(), cleanedPhone ?: contactPhone.trim(), projectId,
                    note, followUpAt)
            },
            enabled = contactName.isNotBlank() && cleanedPhone != null,
            loading = saving,
            modifier = Modifier.fillMaxWidth().testTag("chat_new_add"),
        )
    }
}
