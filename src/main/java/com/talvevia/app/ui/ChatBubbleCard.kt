package com.talvevia.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.talvevia.app.R
import com.talvevia.app.data.ChatBubbleSettings

/**
 * Settings card for the WhatsApp chat bubble. The setup steps and options appear once the bubble
 * is switched on.
 */
@Composable
fun ChatBubbleCard(
    settings: ChatBubbleSettings,
    steps: List<BubbleStep>,
    hidden: Int,
    onChange: (ChatBubbleSettings) -> Unit,
    onStep: (BubbleStep) -> Unit,
    onPickTime: (Boolean) -> Unit,
    onShowHidden: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenHelper: (() -> Unit)? = null
) {
    SoftCard(
        modifier = modifier.fillMaxWidth().testTag("wa_bubble"),
        padding = 16.dp
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 42dp circle around a 21dp icon. The icon has no content description because the
            // title next to it names the card.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFE3F6EA)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_whatsapp),
                    contentDescription = null,
                    modifier = Modifier.size(21.dp),
                    tint = Color(0xFF1B7F45)
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the text take the leftover width, so the switch stays at the right
            // edge however long the text wraps.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                Text("Bubble in WhatsApp chats", style = MaterialTheme.typography.titleMedium)
                Text(
                    "While a chat is open, the TalveVia logo floats on the right. Tap it to see the lead's notes, add one, change the status or set a follow-up.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Palette.muted
                )
            }
            Spacer(Modifier.width(8.dp))
            // The card keeps no state of its own. Each change goes out as a copy of settings, so
            // the caller must pass the new value back or the switch returns to its old position.
            Switch(
                checked = settings.enabled,
                onCheckedChange = { onChange(settings.copy(enabled = it)) },
                modifier = Modifier.testTag("wa_switch"),
                colors = blackSwitch()
            )
        }

        // The options below are only composed while the bubble is enabled. They fade and expand
        // in, then fade and shrink out.
        AnimatedVisibility(
            visible = settings.enabled,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start, modifier = Modifier.padding(top = 16.dp)) {
                // Setup steps, each with its own action.
                steps.forEachIndexed { index, step ->
                    BubbleStepRow(index + 1, step, onAction = { onStep(step) })
                }

                HorizontalDivider(color = Palette.double)

                // Which chats it should watch — "everyone" or an allow-list.
                Text("Which chats it should watch", style = MaterialTheme.typography.bodyMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The label uses full text colour under the inverse of the condition in the
                    // summary below: the filter is on, or at least one chat is listed.
                    Text(
                        "Watch only selected chats",
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (!settings.watchAll || settings.allowedChats.isNotEmpty()) Palette.text else Palette.muted,
                        modifier = Modifier.weight(1f)
                    )
                    ManageTimeButton(onClick = { onPickTime(false) })
                }
                // onPickTime gets true from this strip and false from the button beside the label
                // above, so the flag tells the caller which control was tapped.
                com.talvevia.app.ui.components.AllowedTimesStrip(settings.allowedTimes, { onPickTime(true) })
                // The "all chats" wording needs both watchAll and an empty list. A non-empty list
                // shows its count even while watchAll is still true.
                Text(
                    if (settings.watchAll && settings.allowedChats.isEmpty())
                        "Watching all WhatsApp chats — add a chat or toggle this on to watch only the ones you choose."
                    else
                        "Watching ${settings.allowedChats.size} selected chat(s).",
                    style = MaterialTheme.typography.bodySmall,
                    color = Palette.muted
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                        Text(
                            "Watch only selected chats",
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (settings.watchAll) Palette.text else Palette.text
                        )
                        Text(
                            if (settings.watchAll) "Off — the bubble shows on any WhatsApp chat." else "On — the bubble shows only on the chats below.",
                            style = MaterialTheme.typography.bodySmall,
                            color = Palette.muted
                        )
                    }
                    // The filter is on when watchAll is false. Switching it on with an empty list
                    // and a non-blank contactName seeds the list with that one name, e.g. [] with
                    // "Ana" becomes ["Ana"]. With a blank name the list stays empty. Switching off
                    // keeps the list, so switching on again restores the same chats.
                    Switch(
                        checked = !settings.watchAll,
                        onCheckedChange = { limited ->
                            // When turning the filter on with an empty allow-list, seed it with the open chat.
                            val chats = if (limited && settings.allowedChats.isEmpty() && settings.contactName.isNotBlank()) {
                                listOf(settings.contactName)
                            } else settings.allowedChats
                            onChange(settings.copy(watchAll = !limited, allowedChats = chats))
                        },
                        colors = blackSwitch()
                    )
                }

                HorizontalDivider(color = Palette.double)

                // Your own phone / country code.
                OutlinedTextField(
                    value = settings.userCountryCode,
                    onValueChange = { onChange(settings.copy(userCountryCode = it)) },
                    label = { Text("Your phone / country code") },
                    placeholder = { Text("e.g. +14155551234 or 44") },
                    modifier = Modifier.fillMaxWidth().testTag("wa_country_code"),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    // Phone keypad for the number.
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        keyboardType = androidx.compose.ui.text.input.KeyboardType.Phone
                    )
                )
                // Flipping this writes only showForUnlisted and leaves every other field as it
                // was.
                Toggle(
                    title = "Show \"View notes\" when the lead isn't added",
                    detail = "On — unknown numbers still show, with a button to add them as a lead. Off — only leads you've already added appear.",
                    checked = settings.showForUnlisted,
                    tag = "wa_show_unlisted"
                ) { onChange(settings.copy(showForUnlisted = it)) }

                // Chats whose lead notice is hidden, with a button to show them again.
                HorizontalDivider(color = Palette.double)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                        Text("Hidden chats", style = MaterialTheme.typography.bodyMedium)
                        Text(
                            if (hidden == 0) "You haven't hidden any chats."
                            else "$hidden chat(s) show no lead notice. Clear them to see the notice again on their next message (it hides again after 72 hours if there's no reply). Numbers in your contacts never show the notice.",
                            style = MaterialTheme.typography.bodySmall,
                            color = Palette.muted
                        )
                    }
                    // The text checks for exactly zero, but the button needs a count above zero. A
                    // negative count would show the count sentence with no button.
                    if (hidden > 0) {
                        Button(
                            onClick = onShowHidden,
                            modifier = Modifier.testTag("wa_clear_hidden"),
                            colors = ButtonDefaults.buttonColors(containerColor = Palette.black, contentColor = Palette.white),
                            shape = CircleShape,
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 7.dp)
                        ) { Text("Clear (${hidden})") }
                    }
                }

                // Entry to the helper screen, when one is provided.
                if (onOpenHelper != null) {
                    // The divider sits inside the null check, so without a helper callback this
                    // section adds neither a divider nor a gap.
                    HorizontalDivider(color = Palette.double)
                    Text("Let helper agents do heavy steps", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "Set up a workflow — e.g. vision (analyze a picture) → writer (draft a reply) → send — in a visual graph, and keep your secret keys locked in a password-protected safe. Open it here or from the top bar.",
                        style = MaterialTheme.typography.bodySmall, color = Palette.muted
                    )
                    Button(
                        onClick = onOpenHelper,
                        modifier = Modifier.fillMaxWidth().testTag("wa_open_helper"),
                        colors = ButtonDefaults.buttonColors(containerColor = Palette.black, contentColor = Palette.white),
                        shape = CircleShape
                    ) { Text("Open Helper") }
                }
            }
        }
    }
}

/**
 * The button is a Text styled as a black pill. The test tag comes after the padding, so it covers
 * the padded area.
 */
@Composable
private fun SetupLine(title: String, detail: String, button: String, tag: String, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            Text(detail, style = MaterialTheme.typography.bodySmall, color = Palette.muted)
        }
        Spacer(Modifier.width(8.dp))
        Text(
            text = button,
            modifier = Modifier
                .clip(CircleShape)
                .background(Palette.black)
                .bounceClick(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 7.dp)
                .testTag(tag),
            style = MaterialTheme.typography.labelLarge,
            color = Palette.white
        )
    }
}

/**
 * The trailing lambda at each call site is onCheckedChange. The tag goes on the Switch, not the
 * row.
 */
@Composable
private fun Toggle(title: String, detail: String, checked: Boolean, tag: String, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            Text(detail, style = MaterialTheme.typography.bodySmall, color = Palette.muted)
        }
        Spacer(Modifier.width(8.dp))
        Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.testTag(tag), colors = blackSwitch())
    }
}
