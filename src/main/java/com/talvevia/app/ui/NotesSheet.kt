/*
 * Shows a lead's notes and a composer for new ones, either inside a full-height modal bottom sheet
 * (NotesSheet) or as plain content (NotesSheetContent). All state is hoisted: the notes list,
 * draft text and important flag arrive as parameters, and every edit goes back out through
 * callbacks, so nothing changes on screen until the caller passes in new values. The content has a
 * title with a count, a composer that readOnly hides, an optional follow-up shortcut and a list
 * ordered by LeadDetailLogic.pinnedFirst. readOnly also passes no star callback to each card.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Alarm
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.LeadDetailLogic
import com.talvevia.app.data.Note

/**
 * Modal bottom sheet for notes.
 * Uses Material 3's ModalBottomSheet for native drag/scrim behavior.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotesSheet(
    notes: List<Note>,
    text: String,
    onText: (String) -> Unit,
    important: Boolean,
    onImportant: (Boolean) -> Unit,
    onAdd: () -> Unit,
    onStar: (Note) -> Unit,
    onDismiss: () -> Unit,
    readOnly: Boolean = false,
    followUp: String? = null,
    onFollowUp: (() -> Unit)? = null,
) {
    // Skipping the partially expanded stop makes the sheet open straight to full height, which the
    // 92% height of the content is sized for.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Scrim taps, back presses and swipe-downs all end in onDismiss, and the sheet stays in
    // composition until the caller stops emitting it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = Palette.white,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // Every argument except onDismiss passes through unchanged, so the sheet and the bare
        // content behave the same.
        NotesSheetContent(
            notes = notes,
            text = text,
            onText = onText,
            important = important,
            onImportant = onImportant,
            onAdd = onAdd,
            onStar = onStar,
            readOnly = readOnly,
            followUp = followUp,
            onFollowUp = onFollowUp,
        )
    }
}

/**
 * Has the same inputs as NotesSheet minus dismissal, so it can be hosted outside a bottom sheet.
 */
@Composable
fun NotesSheetContent(
    notes: List<Note>,
    text: String,
    onText: (String) -> Unit,
    important: Boolean,
    onImportant: (Boolean) -> Unit,
    onAdd: () -> Unit,
    onStar: (Note) -> Unit,
    readOnly: Boolean = false,
    followUp: String? = null,
    onFollowUp: (() -> Unit)? = null,
) {
    // The column takes 92% of the available height, and the navigation bar and keyboard insets
    // keep the composer visible while typing.
    Column(
        Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.92f)
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 16.dp)
            .testTag("notes_sheet"),
    ) {
        // The count appears only when there are notes: an empty list shows "Notes", and three
        // notes show "Notes · 3".
        Text(
            if (notes.isEmpty()) "Notes" else "Notes · ${notes.size}",
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(12.dp))

        // Compose / important / add note
        if (!readOnly) {
            // The whole composer, including the follow-up shortcut and the importance hint, is
            // built only when editing is allowed.
            SoftCard(
                Modifier.fillMaxWidth(),
                padding = 10.dp,
                elevation = 4.dp,
            ) {
                // Input is cut to 2000 characters before it reaches the caller, so pasting 2500
                // characters stores only the first 2000.
                SoftField(
                    value = text,
                    onValueChange = { onText(it.take(2000)) },
                    label = "What did you talk about? Budget, timing, next step…",
                    modifier = Modifier.testTag("note_input"),
                    false,
                )
                Spacer(Modifier.height(10.dp))
                // The importance toggle sits on the left, and the weighted spacer below pushes the
                // add button to the right edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Important toggle
                    Row(
                        Modifier
                            .clip(CircleShape)
                            .background(if (important) Color(0xFFFFF3C4) else Palette.surface)
                            .bounceClick { onImportant(!important) }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                            .testTag("note_important"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The toggle calls onImportant with the negated flag, so the caller gets
                        // the new value rather than a toggle request. The star, colours and label
                        // all switch on the same flag.
                        Icon(
                            if (important) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                            null,
                            Modifier.size(18.dp),
                            tint = if (important) Color(0xFFE0A100) else Palette.muted,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            if (important) "Important" else "Mark important",
                            color = if (important) Color(0xFF8A6100) else Palette.muted,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    // Takes all leftover row width, whatever the label widths.
                    Spacer(Modifier.weight(1f))
                    // Add note CTA
                    Row(
                        Modifier
                            .clip(CircleShape)
                            .background(if (text.isBlank()) Palette.line else Palette.black)
                            .bounceClick(onClick = onAdd, enabled = text.isNotBlank())
                            .padding(horizontal = 18.dp, vertical = 10.dp)
                            .testTag("add_note"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The button is disabled and greyed while the draft is blank, and that
                        // includes whitespace-only text such as "   ".
                        Text(
                            "Add note",
                            color = if (text.isBlank()) Palette.faint else Palette.white,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Spacer(Modifier.width(8.dp))
                        Icon(
                            Icons.AutoMirrored.Rounded.Send,
                            null,
                            Modifier.size(16.dp),
                            tint = if (text.isBlank()) Palette.faint else Palette.white,
                        )
                    }
                }
                // All three conditions must hold: a follow-up label, a callback and a non-blank
                // draft. An empty draft therefore can never be saved through this shortcut.
                if (followUp != null && onFollowUp != null && text.isNotBlank()) {
                    Row(
                        Modifier
                            .padding(top = 10.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Palette.picked)
                            .bounceClick(haptic = false, onClick = onFollowUp)
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                            .testTag("note_follow_up"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Rounded.Alarm,
                            null,
                            Modifier.size(18.dp),
                            tint = Palette.pickedInk,
                        )
                        Spacer(Modifier.width(8.dp))
                        // The weighted text fills the rest of the row. A followUp of "Tomorrow"
                        // renders "Save with a follow-up · Tomorrow".
                        Text(
                            "Save with a follow-up · $followUp",
                            Modifier.weight(1f),
                            color = Palette.pickedInk,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
                // The explanation appears only while the draft is marked important.
                if (important) {
                    Text(
                        "Important notes come first, lift this lead in Today's plan and are read first by TalveVia AI.",
                        Modifier.padding(start = 4.dp, top = 8.dp),
                        color = Palette.faint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // This spacer exists only in edit mode, so in read-only mode the list sits right under
            // the title.
            Spacer(Modifier.height(14.dp))
        }

        // Notes list
        if (notes.isEmpty()) {
            // This message is drawn above the list rather than replacing it, and the empty
            // LazyColumn below still takes the remaining height.
            Text(
                "No notes yet.",
                Modifier.padding(4.dp),
                color = Palette.faint,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Weight 1 gives the list the height left under the composer, so notes scroll inside it
        // while the composer stays fixed.
        LazyColumn(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(bottom = 16.dp),
        ) {
            // Cards are shown in whatever order pinnedFirst returns, recomputed each time this
            // list content is rebuilt from a new notes value.
            val pinned = LeadDetailLogic.pinnedFirst(notes)
            // Keying by note id keeps each card's identity when the order changes, and animateItem
            // uses that to animate moves, for example when starring reorders a note. Duplicate ids
            // make LazyColumn throw. In read-only mode each card gets null instead of a star
            // callback.
            items(pinned, key = { it.id }) { n ->
                NoteCard(
                    n,
                    onStar = if (readOnly) null else ({ onStar(n) }),
                    modifier = Modifier.animateItem(),
                )
            }
        }
    }
}
