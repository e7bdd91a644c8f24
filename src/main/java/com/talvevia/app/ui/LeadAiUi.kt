package com.talvevia.app.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.WhatsAppOptions

private val AiTint = Color(0xFF6D4AE0)
private val AiSoft = Color(0xFFF1EDFF)

/**
 * The AI assistant for a lead: a "Brief me" chip and, when a draft action is
 * given, a "Draft WhatsApp" chip on one row. The brief shows below as bullet
 * lines, with an optional note about how fresh it is.
 */
@Composable
fun LeadAiCard(
    brief: String?,
    busy: Boolean,
    onBrief: () -> Unit,
    onDraft: (() -> Unit)?,
    modifier: Modifier = Modifier,
    notesMeta: String? = null,
    notesNew: Boolean = false,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .animateContentSize()
            .testTag("lead_ai"),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AiChip(
                label = when {
                    // Busy is checked first, so while a request runs the label never says "Brief
                    // again", even when an older brief is still shown.
                    busy -> "Reading the lead…"
                    brief != null -> "Brief again"
                    else -> "Brief me"
                },
                onClick = onBrief,
                modifier = Modifier.weight(1f).testTag("ai_brief"),
                enabled = !busy,
            )
            // Without a draft action the brief chip is alone, and its weight lets it fill the
            // whole row.
            if (onDraft != null) {
                AiChip(
                    label = "Draft WhatsApp",
                    onClick = onDraft,
                    modifier = Modifier.weight(1f).testTag("ai_whatsapp"),
                )
            }
        }

        if (brief != null) {
            Spacer(Modifier.height(10.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(AiSoft)
                    .padding(14.dp)
                    .testTag("ai_brief_text"),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                for (l in briefLines(brief)) {
                    Row(verticalAlignment = Alignment.Top) {
                        // The top padding sets the dot down from the row's top edge, so it sits
                        // beside the first line of a wrapped bullet.
                        Box(
                            Modifier
                                .padding(top = 8.dp)
                                .size(5.dp)
                                .clip(CircleShape)
                                .background(AiTint),
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(l, color = Palette.ink, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // The meta line lives inside the brief box, so it never shows unless a brief
                // exists.
                if (notesMeta != null) {
                    Text(
                        text = notesMeta + if (notesNew) " · New notes or calls since" else "",
                        modifier = Modifier.padding(top = 2.dp).testTag("ai_brief_meta"),
                        color = if (notesNew) AiTint else Palette.faint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/** The three variants the draft sheet offers, in display order. */
val DraftLangs = listOf("en" to "English", "hinglish" to "Hinglish", "hi" to "हिंदी")

/**
 * Splits the brief into bullet text. Each line is trimmed, drops every "**", loses one leading "-",
 * "*" or "•" and is trimmed again. Lines left empty are removed. For example, "- **Budget:**
 * 80L" becomes "Budget: 80L". An empty or blank brief gives an empty list, so the box shows only
 * its meta line.
 */
fun briefLines(text: String): List<String> =
    text.lines()
        .map { it.trim().replace("**", "").removePrefix("-").removePrefix("*").removePrefix("•").trim() }
        .filter { it.isNotEmpty() }

/** Compact chip: a sparkle icon and tinted label on a subtle tinted fill, no border. */
@Composable
private fun AiChip(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Row(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(AiSoft)
            .bounceClick(enabled, false, onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Icon(
            imageVector = Icons.Rounded.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = AiTint,
        )
        Spacer(Modifier.width(6.dp))
        // Kept to one line so both chips keep the fixed 42dp height whatever the label.
        Text(label, color = AiTint, style = MaterialTheme.typography.labelLarge, maxLines = 1)
    }
}

/**
 * A bottom sheet that drafts a WhatsApp message for a lead: pick a purpose and
 * a language, add a note, write the draft, edit it and send it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WhatsAppDraftSheet(
    name: String,
    draft: String?,
    busy: Boolean,
    onWrite: (lang: String, goal: String, purpose: String?) -> Unit,
    onSend: (text: String) -> Unit,
    onDismiss: () -> Unit,
    options: WhatsAppOptions? = null,
) {
    // Opens straight to full height, so the fields and buttons are not cut off at a half-expanded
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(
            topStart = 28.dp, topEnd = 28.dp,
        ),
        containerColor = Palette.white,
        dragHandle = {
            Box(
                Modifier
                    .padding(top = 12.dp, bottom = 8.dp)
                    .size(width = 36.dp, height = 4.dp)
                    .clip(CircleShape)
                    .background(Palette.faint),
            )
        },
    ) {
        WhatsAppDraftContent(name, draft, busy, onWrite, onSend, options)
    }
}

/** The sheet body on its own. */
@Composable
fun WhatsAppDraftContent(
    name: String,
    draft: String?,
    busy: Boolean,
    onWrite: (lang: String, goal: String, purpose: String?) -> Unit,
    onSend: (text: String) -> Unit,
    options: WhatsAppOptions? = null,
) {
    // Starts as Hinglish until options arrive with a suggested language, or the person taps a
    // chip.
    var lang by rememberSaveable { mutableStateOf("hinglish") }
    // Whether the person tapped a language chip. Until they do, a suggestion
    // (auto mode) may pick the language for them; a tap always wins.
    var langPicked by rememberSaveable { mutableStateOf(false) }
    // The messaging purpose, suggested by the model and changeable here. Seeded
    // once when the suggestion arrives, never overwritten after a pick.
    var purpose by rememberSaveable { mutableStateOf<String?>(null) }
    var goal by rememberSaveable { mutableStateOf("") }
    // The draft is editable in place: the model's text lands here, the person
    // tweaks it, and Send sends what is in the box. Keyed to the draft so a
    // fresh draft replaces whatever was being edited.
    var message by remember(draft) { mutableStateOf(draft ?: "") }

    // Seed the purpose once, and adopt a suggested language only while the
    // person has not picked one (the "auto" default).
    LaunchedEffect(options) {
        options?.let {
            // If the suggestion is null, purpose stays null, and a later options value can still
            // seed it.
            if (purpose == null) purpose = it.suggested
            // Runs again for each new options value, but langPicked keeps a tapped language from
            // being replaced.
            if (!langPicked) lang = it.lang
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .padding(start = 20.dp, end = 20.dp, bottom = 24.dp)
            .testTag("whatsapp_draft"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("WhatsApp to $name", style = MaterialTheme.typography.titleLarge)

        // With no options or an empty purpose list the row is hidden, and onWrite receives
        // whatever purpose holds, possibly null.
        if (options != null && options.purposes.isNotEmpty()) {
            Text("What for", color = Palette.muted, style = MaterialTheme.typography.labelLarge)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for ((key, label) in options.purposes) {
                    // A quiet self-marking sparkle on the suggested purpose.
                    val text = if (key == options.suggested) "$label ✦" else label
                    Pill(
                        text,
                        purpose == key,
                        { purpose = key },
                        Modifier.testTag("ai_purpose_$key"),
                    )
                }
            }
            // The reason for the model's suggestion, under the row, only when it's
            // the suggested purpose being shown.
            if (purpose != null && purpose == options.suggested && options.why?.isNotBlank() == true) {
                // Shown only while the selected purpose is the suggested one. Picking another
                // purpose hides the reason.
                Text(
                    "Suggested: ${options.why}",
                    modifier = Modifier.testTag("ai_purpose_why"),
                    color = Palette.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            DraftLangs.forEach { (value, label) ->
                Pill(
                    label,
                    lang == value,
                    {
                        lang = value
                        // Marks the language as chosen by the person, so options arriving later
                        // cannot switch it back.
                        langPicked = true
                    },
                    Modifier.testTag("ai_lang_$value"),
                )
            }
        }

        SoftField(
            value = goal,
            onValueChange = { goal = it.take(200) },
            label = "Anything to add? e.g. Sunday 11 AM works (optional)",
            modifier = Modifier.testTag("ai_goal"),
        )

        // The prompt for the sales brief: without a saved brief the draft can
        // only talk generically, so tell the person where to put it.
        if (options != null && !options.hasBrief) {
            Text(
                "Tip: add a sales brief in Project settings so drafts can mention " +
                    "prices, offers and the brochure.",
                modifier = Modifier.testTag("ai_no_brief"),
                color = Palette.faint,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        if (draft != null) {
            SoftField(
                value = message,
                onValueChange = { message = it.take(1_000) },
                label = "Message",
                modifier = Modifier.testTag("ai_whatsapp_text"),
                false,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                SoftButton(
                    text = if (busy) "Writing…" else "Rewrite",
                    onClick = { onWrite(lang, goal.trim(), purpose) },
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                )
                PrimaryButton(
                    text = "Send",
                    onClick = { onSend(message.trim()) },
                    modifier = Modifier.weight(1f).testTag("ai_whatsapp_open"),
                    // Nothing to send while the box is blank.
                    enabled = message.isNotBlank(),
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.Send,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        } else {
            // Shown until a first draft exists. After that, Rewrite takes its place and the
            // message box appears.
            PrimaryButton(
                text = "Write it",
                onClick = { onWrite(lang, goal.trim(), purpose) },
                modifier = Modifier.fillMaxWidth().testTag("ai_whatsapp_draft"),
                loading = busy,
            ) {
                Icon(
                    imageVector = Icons.Rounded.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}
