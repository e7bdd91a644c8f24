package com.talvevia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.LeadDetailLogic
import com.talvevia.app.data.Note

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
    val glimpse = LeadDetailLogic.pinnedFirst(notes)
    Column(
        modifier = modifier.fillMaxWidth().testTag("notes_section"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SectionHeader(title = title, subtitle = if (notes.isEmpty()) null else "${notes.size}") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The Log call chip depends only on onLogCall, so it can still appear when
                // readOnly hides Add.
                if (onLogCall != null) AddChip("Log call", onLogCall, Modifier.testTag("log_call"))
                if (!readOnly) AddChip("Add", onOpen, Modifier.testTag("note_open_add"))
            }
        }
        if (notes.isEmpty()) {
            // The empty-state card opens the editor only when editable. In read-only mode it gets
            // a null onClick and a shorter hint.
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
        glimpse.take(3).forEach { NoteCard(note = it, onOpen = onOpen, readOnly = true) }
        // With 5 notes, 3 cards show, then "See all 5 notes". The link calls onOpen even when
        // readOnly, so the full list stays reachable.
        if (glimpse.size > 3) {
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
