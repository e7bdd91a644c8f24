package com.talvevia.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.CallEntry
import com.talvevia.app.data.Lead
import com.talvevia.app.data.Note
import com.talvevia.app.data.SavedBrief
import com.talvevia.app.data.timeAgo
import com.talvevia.app.data.VisitForm
import java.time.LocalDateTime
import java.time.ZoneId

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

private fun loadBrief(
    vm: AppViewModel,
    l: Lead,
    brief: SavedBrief?,
) {
    // An existing brief makes this a refresh request; with no saved brief it is a first load.
    vm.loadBrief(l.id, refresh = brief != null)
}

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
    // Edit mode ends only from the view model's callback, so the form stays open until then.
    vm.editLead(l, nm, ph, em, ct, fv) { editing.value = false }
}

fun RowScope.openEmail(
    ctx: Context,
    email: String,
) {
    // A failed launch, such as no app handling mailto, is swallowed so the screen keeps running.
    runCatching { ctx.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))) }
}

private fun saveCallNote(
    vm: AppViewModel,
    entry: CallEntry,
    callNoteFor: MutableState<CallEntry?>,
    text: String,
) {
    // Clearing callNoteFor from the callback closes the note entry for that call.
    vm.noteCall(entry, text) { callNoteFor.value = null }
}

private fun saveNote(
    vm: AppViewModel,
    l: Lead,
    noteDraft: MutableState<String>,
    noteImportant: MutableState<Boolean>,
) {
    // Text is trimmed before saving, and the reset waits for the view model's callback.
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
    // The picked wall-clock time is read in the device's current time zone before it becomes epoch
    // seconds, so 10:00 picked in a UTC+5:30 zone is stored as 04:30 UTC.
    val at = followUpFor.atZone(ZoneId.systemDefault()).toEpochSecond()
    // Draft and importance are reset only inside the view model's callback, never here.
    vm.addNoteWithFollowUp(l.id, noteDraft.value.trim(), noteImportant.value, at) {
        noteDraft.value = ""
        noteImportant.value = false
    }
}

private fun pinNote(
    vm: AppViewModel,
    l: Lead,
    n: Note,
) {
    // Each call flips the pin, so a pinned note becomes unpinned.
    vm.setNoteImportant(l.id, n, !n.important)
}

private fun loadWaDraft(
    vm: AppViewModel,
    l: Lead,
    lang: String,
    goal: String,
    instructions: String?,
) {
    vm.draftWhatsapp(l.id, lang, goal, instructions)
}

private fun sendWa(
    vm: AppViewModel,
    l: Lead,
    ctx: Context,
    phone: String,
    showWaSheet: MutableState<Boolean>,
    msg: String,
) {
    // The sheet closes and the send is recorded before WhatsApp opens, so the record does not
    // depend on the other app launching.
    showWaSheet.value = false
    vm.whatsappSent(l, msg)
    openWhatsAppText(ctx, phone, countryCode = vm.countryCode, text = msg)
}

private fun saveVisit(
    vm: AppViewModel,
    l: Lead,
    showVisit: MutableState<Boolean>,
    vf: VisitForm,
    force: Boolean,
) {
    // The force flag is passed through unchanged, and the sheet closes only from the callback.
    vm.planVisit(l.id, vf, force) { showVisit.value = false }
}

private fun saveReminder(
    vm: AppViewModel,
    l: Lead,
    showReminder: MutableState<Boolean>,
    at: Long,
    text: String,
) {
    // The sheet closes right after the call, without waiting on the view model the way saveVisit
    // does.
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
        Avatar(lead.name, size = 64.dp, glow = true)
        Spacer(Modifier.width(16.dp))
        // The weight lets the text column take the width left after the avatar, so long values
        // ellipsize instead of overflowing.
        Column(Modifier.weight(1f)) {
            Text(
                lead.name,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.testTag("lead_name"),
            )
            // The phone row is left out entirely when the lead has no phone.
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
            // Null city or source is dropped, so a lead without a city reads source · timeAgo.
            Text(
                listOfNotNull(lead.city, lead.source, timeAgo(lead.createdAt)).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = Palette.faint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The badge appears only for leads flagged as repeats.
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
