/*
 * Shows the sheet that follows a logged call: a header with the lead, a note field, an optional
 * stage picker, follow-up choices, and Open lead and Save buttons. The note, the chosen stage and
 * the follow-up choice live in remembered state inside this card. The stage and follow-up states
 * are passed as MutableStates to LeadCallNoteCardStatuses and LeadCallNoteCardFollowUps, which
 * write into them. Save hands all three to onSave, turning the follow-up choice into a time only
 * when tapped. The caller owns busy and error and feeds them back while a save runs.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.Lead
import com.talvevia.app.data.Project
import com.talvevia.app.data.SalesLogic
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * After a call with a lead, already logged: add what was said, move the stage and set a follow-up
 * on that call.
 */
@Composable
fun LeadCallNoteCard(
    lead: Lead, project: Project?, summary: String,
    busy: Boolean, error: String?,
    onSave: (note: String, status: String?, at: Long?) -> Unit,
    onOpenLead: () -> Unit,
    onClose: () -> Unit,
) {
    // Remembered state survives recomposition but starts again from empty if the card leaves
    // composition.
    var note by remember { mutableStateOf("") }
    // null = leave the stage where it is.
    val status = remember { mutableStateOf<String?>(null) }
    // FollowUp.None means no follow-up was picked. The Save button's enabled rule compares against
    // it.
    val follow = remember { mutableStateOf(SalesLogic.FollowUp.None) }
    // A missing project or pipeline gives an empty list, which hides the whole "Move to" section.
    val pipeline = project?.pipeline.orEmpty()

    // Scrolling keeps the buttons reachable when the keyboard or a long note takes space. The
    // padding comes after the scroll, so it scrolls with the content.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp).padding(top = 12.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(lead.name, 50.dp, true)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(lead.name, style = MaterialTheme.typography.titleLarge, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.testTag("popup_lead_name"))
                // A summary of "Outgoing, 3 min" reads "Outgoing, 3 min · logged", cut short with
                // an ellipsis on one line.
                Text("$summary · logged", color = Palette.muted,
                    style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = onClose, modifier = Modifier.testTag("popup_close")) {
                Icon(Icons.Rounded.Close, contentDescription = "Close")
            }
        }
        // take(2000) caps the note, so pasting longer text keeps only its first 2000 characters.
        // The trailing false makes this field multi-line.
        SoftField(note, { note = it.take(2000) }, "What did they say?", Modifier.testTag("popup_note"), false)
        if (pipeline.isNotEmpty()) {
            SectionLabel("Move to")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) { LeadCallNoteCardStatuses(pipeline, lead, status) }
        }
        SectionLabel("Follow up")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) { LeadCallNoteCardFollowUps(follow) }
        if (error != null) {
            // The caller's error shows just above the buttons and disappears once the caller
            // passes null again.
            Text(error, color = Palette.red, style = MaterialTheme.typography.bodySmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SoftButton("Open lead", onOpenLead, Modifier.weight(1f).testTag("popup_open"))
            // The follow-up time is computed from the phone's clock and zone at the moment of
            // tapping, not when the card was composed. Save stays disabled until there is a
            // non-blank note, a chosen stage or a chosen follow-up, so a note of only spaces is
            // not enough. While busy, loading makes the button ignore taps.
            PrimaryButton(
                text = "Save",
                onClick = {
                    onSave(note, status.value,
                        SalesLogic.followUpAt(follow.value, LocalDateTime.now(), ZoneId.systemDefault()))
                },
                modifier = Modifier.weight(1.3f).testTag("popup_save"),
                enabled = note.isNotBlank() || status.value != null || follow.value != SalesLogic.FollowUp.None, loading = busy,
            )
        }
    }
}
