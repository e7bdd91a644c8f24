/*
 * Draws the full-screen reminder alarm and the reminder settings card with Jetpack Compose, taking
 * all data as parameters and sending every user action out through callbacks. ReminderAlarmScreen
 * stacks a header, the lead details, optional notes, a transcript area, the mic orb and two rows
 * of BigAction tiles. MicOrb's look and tappability follow the VoiceStatus it is given.
 * ReminderSettingsCard never changes settings itself: the switch and ReminderSteps pass modified
 * copies of ReminderSettings to onChange, so the card only updates once the caller supplies the
 * new value. The only state kept locally is a list scroll position and a pulse animation.
 */
package com.talvevia.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccessAlarm
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.Snooze
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevia.app.data.LocalReminder
import com.talvevia.app.data.ReminderMode
import com.talvevia.app.data.ReminderSettings
import com.talvevia.app.data.VoiceLang
import com.talvevia.app.data.clockTime

// Own dark palette for the reminder screen, independent of the app theme.
private val Night0 = Color(0xFF0B0C10)
private val Night1 = Color(0xFF1B1F33)
/**
 * Glass, Soft and Faint are translucent whites layered over the gradient: Glass fills panels and
 * secondary tiles, Soft is for secondary text, and Faint is for small labels.
 */
private val Glass = Color(0x16FFFFFF)
private val Soft = Color(0xB3FFFFFF)
private val Faint = Color(0x80FFFFFF)
private val Green = Color(0xFF2EBD6B)

/** What the voice agent on the alarm screen is doing. */
enum class VoiceStatus { Idle, Listening, Speaking, Thinking }

/** One line of the voice conversation: said by the [user] or by the agent. */
data class VoiceLine(val user: Boolean, val text: String)

/**
 * Full-screen, dark reminder: big actions, a single mic, and a live transcript.
 */
@Composable
fun ReminderAlarmScreen(
    reminder: LocalReminder,
    micOn: Boolean,
    status: VoiceStatus,
    lines: List<VoiceLine>,
    heard: String,
    voiceAvailable: Boolean,
    onCall: () -> Unit,
    onWhatsApp: () -> Unit,
    onSnooze: (Int) -> Unit,
    onDone: () -> Unit,
    onOpenLead: () -> Unit,
    onMic: () -> Unit,
    onClose: () -> Unit,
) {
    /**
     * The background comes before systemBarsPadding, so the gradient also runs under the system
     * bars while the content stays inset from them and then by a further 20 dp.
     */
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Night0, Night1)))
            .systemBarsPadding()
            .padding(20.dp)
            .testTag("reminder_alarm"),
    ) {
        // Top bar: label + close.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.AccessAlarm, null, Modifier.size(18.dp), tint = Soft)
            Spacer(Modifier.width(6.dp))
            Text("TalveVia reminder", color = Soft, style = MaterialTheme.typography.labelLarge)
            // The weighted spacer takes up the free width, which pushes the close button to the
            // far right edge.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onClose, modifier = Modifier.testTag("reminder_close")) {
                Icon(Icons.Rounded.Close, "Close", tint = Soft)
            }
        }
        Spacer(Modifier.height(18.dp))

        // Huge scheduled time + lead.
        Text(
            clockTime(reminder.at),
            fontSize = 54.sp, fontWeight = FontWeight.Light, color = Color.White,
            modifier = Modifier.testTag("reminder_time"),
        )
        // The lead name is capped at two lines and acts as the tap target for onOpenLead.
        Text(
            reminder.leadName,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.SemiBold, color = Color.White,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.clickable(onClick = onOpenLead).testTag("reminder_lead"),
        )
        // listOfNotNull drops null fields before joining. For example, status A, project null and
        // city C gives "A · C". When all three are null the result is empty and the line below is
        // skipped.
        val meta = listOfNotNull(reminder.status, reminder.project, reminder.city)
            .joinToString(" · ")
        if (meta.isNotEmpty()) {
            Text(meta, color = Soft, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(14.dp))

        // The reminder note.
        if (reminder.text.isNotBlank()) {
            // Reached only for a non-blank note. A blank note also drops the 10 dp spacer that
            // follows.
            Text(
                reminder.text,
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
                modifier = Modifier.testTag("reminder_text"),
            )
            Spacer(Modifier.height(10.dp))
        }

        // Last note / last talk context.
        val lastNote = reminder.lastNote
        // The property is read once into a local val, so the null check can smart-cast it to
        // String for the Text below.
        if (lastNote != null) {
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Glass)
                    .padding(12.dp),
            ) {
                Text("LAST NOTE", color = Faint,
                    style = MaterialTheme.typography.labelSmall, letterSpacing = 0.8.sp)
                // Long notes are cut to four lines with an ellipsis, so the card's height stays
                // bounded.
                Text(lastNote, color = Color.White, maxLines = 4,
                    overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                // lastTalk is shown only inside the last-note card. When lastNote is null,
                // lastTalk is not shown even if it is set.
                reminder.lastTalk?.let {
                    Text(it, color = Soft, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // Live voice transcript fills the middle.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The surrounding Box takes all leftover height whether or not the mic is on, so the
            // action rows stay pinned to the bottom even when no transcript is drawn.
            if (micOn) {
                // Because this state is remembered inside the micOn branch, it is discarded when
                // the mic turns off, and the scroll position starts fresh the next time.
                val listState = rememberLazyListState()
                // The effect restarts whenever the line count changes and scrolls to the last
                // VoiceLine. For example, with 5 lines it animates to index 4. An empty list does
                // not scroll.
                LaunchedEffect(lines.size) {
                    if (lines.isNotEmpty()) listState.animateScrollToItem(lines.size - 1)
                }
                LazyColumn(
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxSize().padding(top = 12.dp),
                ) {
                    // User lines are right-aligned in Soft, and agent lines are left-aligned in
                    // white, so the two speakers read as separate columns.
                    items(lines) { l ->
                        Text(
                            l.text, color = if (l.user) Soft else Color.White, style = MaterialTheme.typography.bodyMedium,
                            textAlign = if (l.user) TextAlign.End else TextAlign.Start, modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // heard is added as one extra trailing item after all VoiceLines, and only
                    // when it has non-whitespace text.
                    if (heard.isNotBlank()) {
                        item {
                            Text(heard, color = Color.White, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }

        // Mic + hint.
        if (micOn) {
            // The mic orb and its hint are shown only while micOn is true, the same condition as
            // the transcript.
            Column(
                Modifier.fillMaxWidth().padding(vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // MicOrb's micOn parameter receives voiceAvailable, not this screen's micOn. It
                // controls the icon and whether the orb can be tapped.
                MicOrb(status, micOn = voiceAvailable, onMic = onMic)
                Spacer(Modifier.height(6.dp))
                // The branches are checked in order, so unavailability wins over any status. For
                // example, voiceAvailable false with status Listening still shows the Google app
                // message.
                val hint = when {
                    !voiceAvailable -> "Voice input needs the Google app. Use the buttons below."
                    status == VoiceStatus.Speaking -> "Speaking…"
                    status == VoiceStatus.Listening -> "Listening… say “call”, “snooze 10 minutes”, “done” or ask"
                    status == VoiceStatus.Thinking -> "Thinking…"
                    else -> "Tap the mic and say “call”, “snooze 10 minutes”, “done”, or ask"
                }
                Text(hint, color = Soft, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
            }
        }

        // Big one-tap actions.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Each tile gets weight 1f, so the two tiles in this row, and the three in the next,
            // split the width equally.
            BigAction("Call", Green, Modifier.weight(1f).testTag("reminder_call"), onCall) {
                Icon(Icons.Rounded.Phone, null, Modifier.size(22.dp), tint = Color.White)
            }
            BigAction("WhatsApp", Color(0xFF1FA855), Modifier.weight(1f).testTag("reminder_whatsapp"), onWhatsApp) {
                Icon(Icons.Rounded.Chat, null, Modifier.size(22.dp), tint = Color.White)
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The snooze tiles pass fixed durations, 10 and 60, to onSnooze. The screen never
            // chooses any other value.
            BigAction("10 min", Glass, Modifier.weight(1f).testTag("reminder_snooze_10"), { onSnooze(10) }) {
                Icon(Icons.Rounded.Snooze, null, Modifier.size(22.dp), tint = Color.White)
            }
            BigAction("1 hour", Glass, Modifier.weight(1f).testTag("reminder_snooze_60"), { onSnooze(60) }) {
                Icon(Icons.Rounded.Snooze, null, Modifier.size(22.dp), tint = Color.White)
            }
            // Done is the only tile on a white background, so it sets darkText and tints its icon
            // Night0 to keep contrast.
            BigAction("Done", Color.White, Modifier.weight(1f).testTag("reminder_done"), onDone, darkText = true) {
                Icon(Icons.Rounded.Check, null, Modifier.size(22.dp), tint = Night0)
            }
        }
    }
}

/**
 * A 70 dp tall tile with an icon slot above a label. The caller's modifier goes first so its
 * weight and test tag apply, and clip comes before background and clickable so both the fill and
 * the touch feedback follow the rounded corners.
 */
@Composable
private fun BigAction(
    label: String,
    color: Color,
    modifier: Modifier,
    onClick: () -> Unit,
    darkText: Boolean = false,
    content: @Composable () -> Unit,
) {
    Column(
        modifier
            .height(70.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(color)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Whatever the caller passes, normally an icon, is drawn above the label.
        content()
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            color = if (darkText) Night0 else Color.White,
        )
    }
}

/**
 * A 72 dp circle that can be tapped only when micOn is true and status is Idle. Taps are ignored
 * while Listening, Speaking or Thinking.
 */
@Composable
private fun MicOrb(status: VoiceStatus, micOn: Boolean, onMic: () -> Unit) {
    // The transition runs all the time, moving between 1 and 1.12 over 700 ms and reversing each
    // cycle. It is applied only while Listening or Speaking, and otherwise the scale is fixed at
    // 1.
    val pulse = rememberInfiniteTransition(label = "mic")
    val scale by pulse.animateFloat(
        initialValue = 1f, targetValue = 1.12f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "micPulse",
    )
    val active = status == VoiceStatus.Listening || status == VoiceStatus.Speaking
    // The blue fill marks only Listening. Speaking pulses but keeps the Glass fill, so the two
    // active states still look different.
    Box(
        modifier = Modifier
            .size(72.dp)
            .scale(if (active) scale else 1f)
            .clip(CircleShape)
            .background(if (status == VoiceStatus.Listening) Color(0xFF5B86F0) else Glass)
            .clickable(enabled = micOn && status == VoiceStatus.Idle, onClick = onMic)
            .testTag("reminder_mic"),
        contentAlignment = Alignment.Center,
    ) {
        // Thinking replaces the icon with a spinner. Every other status shows Mic or MicOff
        // depending on micOn.
        if (status == VoiceStatus.Thinking) {
            CircularProgressIndicator(Modifier.size(28.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Icon(
                if (micOn) Icons.Rounded.Mic else Icons.Rounded.MicOff,
                contentDescription = "Talk",
                modifier = Modifier.size(30.dp),
                tint = Color.White,
            )
        }
    }
}

/**
 * Settings card for device reminders: an on/off switch and, while enabled,
 * the reminder steps, the optional OEM tip and a test action.
 */
@Composable
fun ReminderSettingsCard(
    settings: ReminderSettings,
    steps: List<ReminderStep>,
    oemTip: String?,
    onChange: (ReminderSettings) -> Unit,
    onStep: (ReminderStep) -> Unit,
    onTest: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The header row keeps the icon and switch at fixed widths, while the text column takes the
    // remaining space through its weight.
    SoftCard(modifier = modifier.fillMaxWidth().testTag("reminders_card"), padding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(42.dp).clip(CircleShape).background(Palette.picked),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.AccessAlarm, null, Modifier.size(21.dp), tint = Palette.pickedInk) }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Reminders ring on this phone", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Like an alarm: on time even without internet, with the phone locked.",
                    color = Palette.muted, style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The switch shows settings.enabled and emits a copy with only enabled changed. It
            // appears to flip only once the caller passes back the new settings.
            Switch(
                checked = settings.enabled,
                onCheckedChange = { onChange(settings.copy(enabled = it)) },
                modifier = Modifier.testTag("reminders_switch"),
                colors = blackSwitch(),
            )
        }
        // The setup section fades and expands in when reminders are enabled, and collapses out
        // when they are disabled.
        AnimatedVisibility(visible = settings.enabled, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
            // The arguments are positional and follow ReminderSteps' parameter order, with onTest
            // before onChange and onStep. Reordering either side would send callbacks to the wrong
            // slot.
            ReminderSteps(settings, steps, oemTip, onTest, onChange, onStep)
        }
    }
}

/** Mode and voice language, the setup steps still to do, the OEM tip and a test ring. */
@Composable
fun ReminderSteps(
    settings: ReminderSettings,
    steps: List<ReminderStep>,
    oemTip: String?,
    onTest: () -> Unit,
    onChange: (ReminderSettings) -> Unit,
    onStep: (ReminderStep) -> Unit,
) {
    Column(Modifier.padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A pill is selected when settings.mode matches its mode. Tapping it emits a copy with
            // only mode replaced.
            Pill("Normal", settings.mode == ReminderMode.Normal, { onChange(settings.copy(mode = ReminderMode.Normal)) })
            Pill("AI voice", settings.mode == ReminderMode.Ai, { onChange(settings.copy(mode = ReminderMode.Ai)) })
        }
        // The language matters only for the AI voice.
        if (settings.mode == ReminderMode.Ai) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One pill per VoiceLang entry, labelled with the enum name, so renaming an entry
            // changes the text the user sees.
            VoiceLang.entries.forEach { l -> Pill(l.name, settings.lang == l, { onChange(settings.copy(lang = l)) }) }
        }
        // Each step row gets a test tag built from step.name. Its button hands that same step to
        // onStep.
        steps.forEach { step ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("reminder_step_${step.name}")) {
                Column(Modifier.weight(1f)) {
                    Text(step.title, style = MaterialTheme.typography.titleSmall)
                    Text(step.why, color = Palette.muted, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.width(8.dp))
                SoftButton(step.action, { onStep(step) })
            }
        }
        // The OEM tip line appears only when a tip string is passed.
        oemTip?.let { Text(it, color = Palette.muted, style = MaterialTheme.typography.bodySmall) }
        // The test button is always present while the section is visible, even if steps is empty
        // or steps are still pending.
        SoftButton("Test ring", onTest, Modifier.fillMaxWidth().testTag("reminders_test"))
    }
}
