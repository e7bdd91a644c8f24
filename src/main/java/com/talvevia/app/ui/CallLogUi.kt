/*
 * Draws a call history in Compose: `CallLogSection` summarises the full list through
 * `CallLogic.stats` into `CallStatsCard`, then lays out `CallRow` entries under day dividers,
 * showing the first four until the user expands them. Each row takes its tile colours and icon
 * from `callStyle`, which builds on `outcomeStyle` and `StatusPalette`. A single `nowSec` is
 * passed down so that day labels and "time ago" text are measured against the same instant.
 * `CallNoteDialog` is a standalone dialog that keeps its own draft of a call's note and hands the
 * text back through `onSave`.
 */
package com.talvevia.app.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.CallMade
import androidx.compose.material.icons.automirrored.rounded.CallMissed
import androidx.compose.material.icons.automirrored.rounded.CallReceived
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.PhoneMissed
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.CallEntry
import com.talvevia.app.data.CallLogic
import com.talvevia.app.data.CallOutcome
import com.talvevia.app.data.clockTime
import com.talvevia.app.data.dayLabel
import com.talvevia.app.data.formatDateTime
import com.talvevia.app.data.timeAgo
import java.time.Instant

/** Calls shown before "Show all" expands the rest. */
private const val COLLAPSED_CALLS = 4

/**
 * The call log — a chronological timeline of calls: direction-coded
 * tiles joined by a timeline rail, colored duration pills, day dividers,
 * and the inline note beneath each call.
 *
 * **Own phone-logged calls** get a **note affordance** — “add note”
 * under the call when it has none. WhatsApp calls and others' calls
 * are read-only.
 *
 * [onLog], when provided, adds a "Log call" action to the section
 * header.
 */
@Composable
fun CallLogSection(
    calls: List<CallEntry>,
    myId: Int?,
    modifier: Modifier = Modifier,
    onLog: (() -> Unit)? = null,
    onNote: ((CallEntry) -> Unit)? = null,
    nowSec: Long = Instant.now().epochSecond,
) {
    // Starts collapsed and is held by remember, so it survives recomposition but resets to
    // collapsed once the section leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // Stats are computed over every call, not only the visible rows, so the totals stay the same
    // while the list is collapsed. They are recomputed on each recomposition.
    val stats = CallLogic.stats(calls)
    Column(modifier.fillMaxWidth().testTag("call_log"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The subtitle is the call count. It becomes null when the list is empty, so no "0"
        // appears. The "Log call" chip is added only when onLog is supplied.
        SectionHeader(
            "Call log",
            subtitle = calls.takeIf { it.isNotEmpty() }?.size?.toString(),
            trailing = onLog?.let { log -> @Composable { AddChip("Log call", onClick = log, modifier = Modifier.testTag("log_call")) } },
        )
        if (calls.isEmpty()) {
            SoftCard(Modifier.fillMaxWidth(), contentSpacing = 16.dp, color = Palette.surface, elevation = 0.dp) {
                Text(
                    "No calls logged yet",
                    color = Palette.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            // The scoreboard appears only when there is at least one call; the empty state shows
            // just the placeholder card.
            CallStatsCard(stats, nowSec = nowSec)
            // With 10 calls and the list collapsed, the first 4 are shown in the caller's order.
            // Nothing here sorts the list, so its order decides both the timeline and the
            // grouping.
            val shown = if (expanded) calls else calls.take(COLLAPSED_CALLS)
            SoftCard(Modifier.fillMaxWidth().animateContentSize(), contentSpacing = 14.dp) {
                // Holds the previous row's day label, and a divider is emitted whenever the label
                // changes. For labels A, A, B the dividers go above the first and third rows. Days
                // that are not adjacent in the list repeat their divider.
                var lastDay: String? = null
                shown.forEachIndexed { index, call ->
                    val day = dayLabel(call.createdAt, nowSec = nowSec)
                    if (day != lastDay) {
                        // The extra gap goes only between day groups, never above the first
                        // divider.
                        if (lastDay != null) Spacer(Modifier.height(6.dp))
                        Text(
                            day,
                            color = Palette.faint,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.padding(bottom = 6.dp).testTag("call_day_$day"),
                        )
                        lastDay = day
                    }
                    // isLast is measured against the visible rows, so the connecting rail stops at
                    // the last shown row even when more are hidden. The note action needs all of
                    // these: onNote is given, the call has a non-null userId equal to myId, and it
                    // is not a WhatsApp call. A null myId therefore offers the action on no call.
                    // The inner lambda binds this call to onNote.
                    CallRow(
                        call,
                        isLast = index == shown.lastIndex,
                        onAddNote = onNote.takeIf { call.userId != null && call.userId == myId && !call.isWhatsApp }
                            ?.let { { it(call) } },
                    )
                }
                // The check uses the full list size, not the shown size, so the toggle stays
                // visible after expanding and can collapse the list again.
                if (calls.size > COLLAPSED_CALLS) {
                    Row(
                        Modifier.fillMaxWidth().padding(top = 8.dp)
                            .bounceClick(haptic = false) { expanded = !expanded }
                            .testTag("calls_toggle"),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Collapsed, the label reads like "Show all 9 calls", using the total
                        // count. Expanded, it reads "Show less".
                        Text(
                            if (expanded) "Show less" else "Show all ${calls.size} calls",
                            color = Palette.black,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Icon(
                            if (expanded) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = Palette.black,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The scoreboard at the top of the call timeline: how many calls,
 * how many connected, and the total talk time, followed by how long
 * ago the last call was and who made it.
 */
@Composable
fun CallStatsCard(
    stats: CallLogic.Stats,
    nowSec: Long = Instant.now().epochSecond,
) {
    SoftCard(Modifier.fillMaxWidth().testTag("call_stats"), contentSpacing = 14.dp) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The three tiles split the row by weight 1 : 1 : 1.2, which gives the talk-time tile
            // a little more room for longer duration strings.
            StatTile(
                "Calls",
                "${stats.calls}",
                color = Palette.ink,
                modifier = Modifier.weight(1f).testTag("calls_total"),
            )
            StatTile(
                "Connected",
                "${stats.connected}",
                color = Color(0xFF1B7F45),
                modifier = Modifier.weight(1f).testTag("calls_connected"),
            )
            // Zero talk time shows a dash instead of a formatted zero duration.
            StatTile(
                "Talk time",
                if (stats.talkSeconds > 0) CallLogic.duration(stats.talkSeconds) else "–",
                color = Palette.pickedInk,
                modifier = Modifier.weight(1.2f).testTag("calls_talk"),
            )
        }
        // The "last call" line and its spacer appear only when the stats report a last call.
        stats.last?.let { last ->
            Spacer(Modifier.height(10.dp))
            // The caller's name is cut to the text before its first space; a name with no space is
            // kept whole. When `by` is null the " · by" suffix is left out.
            Text(
                "Last call ${timeAgo(last.createdAt, nowSec = nowSec)}" +
                    (last.by?.let { " · by ${it.substringBefore(' ')}" } ?: ""),
                color = Palette.muted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("calls_last"),
            )
        }
    }
}

/**
 * A compact tile that puts the value above its label, each held to one line. The caller's modifier
 * comes first, so the weight and test tag from the row apply before the clip, background and
 * padding.
 */
@Composable
private fun StatTile(
    label: String,
    value: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Palette.surface)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(value, color = color, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(label, color = Palette.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
    }
}

/** Tile background + tint from the outcome, icon by missed state or direction. */
fun callStyle(c: CallEntry): Triple<Color, Color, ImageVector> {
    // A call with no outcome takes the Connected colours.
    val (bg, fg, icon) = outcomeStyle(c.outcome ?: CallOutcome.Connected)
    // A missed call always gets the missed icon, whatever its direction. Otherwise "in" and "out"
    // pick the received and made arrows. Any other direction falls back to the outcome's own icon.
    val missed = c.outcome == CallOutcome.Missed
    return Triple(
        bg, fg,
        when {
            missed -> Icons.AutoMirrored.Rounded.CallMissed
            c.direction == "in" -> Icons.AutoMirrored.Rounded.CallReceived
            c.direction == "out" -> Icons.AutoMirrored.Rounded.CallMade
            else -> icon
        },
    )
}

@Composable
private fun CallRow(call: CallEntry, isLast: Boolean, onAddNote: (() -> Unit)?) {
    val (bg, fg, icon) = callStyle(call)
    Row(Modifier.fillMaxWidth().testTag("call_${call.id}"), verticalAlignment = Alignment.Top) {
        // Tile + the vertical rail connecting the timeline.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A WhatsApp call shows the WhatsApp glyph in place of the arrow, but its background
            // still comes from the outcome.
            Box(
                Modifier.size(38.dp).clip(CircleShape).background(bg),
                contentAlignment = Alignment.Center,
            ) {
                if (call.isWhatsApp) WhatsAppIcon(22.dp)
                else Icon(icon, null, Modifier.size(19.dp), tint = fg)
            }
            // An 18 dp rail under each tile except the last links it visually to the next row.
            if (!isLast) Box(Modifier.width(1.5.dp).height(18.dp).background(Palette.line))
        }
        Spacer(Modifier.width(12.dp))
        // The 10 dp bottom padding on all but the last row spaces the rows apart, and the rail
        // bridges that gap.
        Column(Modifier.weight(1f).padding(bottom = if (isLast) 0.dp else 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    CallLogic.title(call),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A duration is shown only when it is positive; null or 0 hides it. It is tinted
                // with the outcome colour.
                call.duration?.takeIf { it > 0 }?.let {
                    Text(
                        CallLogic.duration(it),
                        color = fg,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.testTag("call_dur_${call.id}"),
                    )
                }
            }
            Spacer(Modifier.height(2.dp))
            // Parts that are missing are dropped before joining. For example, a connected call
            // with a caller gives "label · time · first name", while a missed call with no caller
            // gives just the time.
            val meta = listOfNotNull(
                // No outcome label for WhatsApp or missed calls.
                call.outcome?.takeUnless { call.isWhatsApp || it == CallOutcome.Missed }?.label,
                clockTime(call.createdAt),
                call.by?.substringBefore(' '),
            ).joinToString(" · ")
            Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    meta,
                    color = Palette.muted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The provenance mark appears only for entries flagged auto.
                if (call.auto) {
                    Spacer(Modifier.width(6.dp))
                    // Quiet provenance mark: this entry was logged by the phone.
                    Icon(
                        Icons.Rounded.AutoAwesome,
                        contentDescription = "Logged by the phone",
                        modifier = Modifier.size(13.dp).testTag("call_auto_${call.id}"),
                        tint = Palette.faint,
                    )
                }
            }
            // A note that is only whitespace counts as absent. The "Add note" chip is offered only
            // when there is no note and a callback was passed, so an existing note can't be edited
            // from this row.
            if (call.note.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    call.note,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Palette.ink,
                    modifier = Modifier
                        .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 14.dp, bottomEnd = 14.dp, bottomStart = 14.dp))
                        .background(Palette.surface)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .testTag("call_note_${call.id}"),
                )
            } else if (onAddNote != null) {
                Spacer(Modifier.height(6.dp))
                Row(
                    Modifier.clip(CircleShape).background(Palette.surface)
                        .bounceClick(haptic = false, onClick = onAddNote)
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                        .testTag("call_add_note_${call.id}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.EditNote, null, Modifier.size(16.dp), tint = Palette.muted)
                    Spacer(Modifier.width(4.dp))
                    Text("Add note", color = Palette.muted, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

/**
 * Edit the note on a call, starting from its current note; the text is
 * capped at 2000 characters and can't be saved blank or while busy.
 */
@Composable
fun CallNoteDialog(
    call: CallEntry,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // The draft starts from the call's current note. remember has no key, so if the same dialog
    // instance is given a different call, the draft is not reset.
    var text by remember { mutableStateOf(call.note) }
    // Save passes the draft untrimmed. It is enabled only when the text has non-blank content and
    // busy is false, so the dialog cannot send a blank note or a second save while one is in
    // progress.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Call note") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    listOfNotNull(
                        CallLogic.title(call),
                        call.duration?.takeIf { it > 0 }?.let { CallLogic.duration(it) },
                        formatDateTime(call.createdAt),
                    ).joinToString(" · "),
                    color = Palette.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Every edit is truncated to 2000 characters, so pasting longer text keeps only
                // its first 2000.
                SoftField(
                    text,
                    { text = it.take(2000) },
                    "What did you talk about?",
                    modifier = Modifier.testTag("call_note_input"),
                    singleLine = false,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(text) },
                enabled = text.isNotBlank() && !busy,
                modifier = Modifier.testTag("call_note_save"),
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        shape = cardShape,
        containerColor = Palette.white,
    )
}

/** Tile background, tint and icon for an outcome, in the colours of its [OutcomeBadge]. */
fun outcomeStyle(outcome: CallOutcome): Triple<Color, Color, ImageVector> {
    // Only Connected and WhatsApp count as reached and get the call icon. Every other outcome,
    // Missed included, gets the missed-phone icon.
    val reached = outcome == CallOutcome.Connected || outcome == CallOutcome.WhatsApp
    // Connected and WhatsApp map to green, NoAnswer and Busy to orange, and any other outcome to
    // red. The background and tint both come from that one status colour.
    val (bg, fg) = StatusPalette.colors(
        when (outcome) {
            CallOutcome.Connected, CallOutcome.WhatsApp -> "green"
            CallOutcome.NoAnswer, CallOutcome.Busy -> "orange"
            else -> "red"
        },
    )
    return Triple(bg, fg, if (reached) Icons.Rounded.Call else Icons.Rounded.PhoneMissed)
}
