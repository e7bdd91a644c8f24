/*
 * Renders a card that walks the user through linking a Google Sheet's Apps Script for faster row
 * alerts, plus a confirmation dialog for regenerating the link. The card shows one of three
 * states: no sheet connected, a spinner while the webhook data is absent, or the full set of
 * status chips, setup steps, copy buttons, an optional script preview and a regenerate action.
 * Every action reaches the caller through a callback. The only local state is whether the preview
 * is open and whether the dialog is showing. Regenerating takes two taps: the text button opens
 * the dialog, and only the dialog's confirm button calls onRegenerate.
 */
package com.talvevia.app.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvevia.app.data.Webhook
import com.talvevia.app.data.timeAgo

/**
 * Card for setting up instant alerts: shows the connection status of the
 * sheet's Apps Script and lets the user copy the script or its link, or
 * regenerate the link.
 */
@Composable
fun InstantAlertsCard(
    webhook: Webhook?,
    hasSheet: Boolean,
    busy: Boolean,
    onCopyScript: () -> Unit,
    onCopyLink: () -> Unit,
    onRegenerate: () -> Unit,
) {
    // The preview flag uses rememberSaveable, so an open preview survives activity recreation such
    // as rotation. The confirm flag uses plain remember, so a pending dialog is dropped when the
    // activity is recreated.
    var preview by rememberSaveable { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }

    // animateContentSize smooths the height change when the card switches state or the script
    // preview opens or closes.
    SoftCard(Modifier.fillMaxWidth().animateContentSize()) {
        Text("Instant alerts", style = MaterialTheme.typography.titleMedium)
        Text(
            "New sheet rows in seconds, not minutes.",
            color = Palette.muted, style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(12.dp))

        // Order matters here: hasSheet is checked first, so without a sheet the spinner is never
        // shown even when webhook is null. A null webhook only means "still loading" once a sheet
        // exists.
        when {
            !hasSheet -> Text(
                "Connect a Google Sheet first.",
                color = Palette.faint,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("instant_needs_sheet"),
            )
            webhook == null -> Box(
                Modifier.fillMaxWidth().padding(8.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    Modifier.size(22.dp), color = Palette.black, strokeWidth = 2.dp,
                )
            }
            else -> {
                // Scrolls sideways so long status labels are never cut off on a narrow phone.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A non-null lastSignalAt gives a label built from timeAgo and a green dot. A
                    // null one gives the "not connected yet" label with a faint dot. The same null
                    // check drives both the text and the colour.
                    StatusDot(
                        text = webhook.lastSignalAt?.let { "Script connected · ${timeAgo(it)}" }
                            ?: "Script not connected yet",
                        active = webhook.lastSignalAt != null,
                        modifier = Modifier.testTag("instant_status"),
                    )
                    StatusDot(
                        text = if (webhook.drivePush) "Google Drive push on" else "Google Drive push off",
                        active = webhook.drivePush,
                    )
                }

                Spacer(Modifier.height(12.dp))

                // Each step is labelled i + 1, so the first shows "1.". The fixed 22dp number
                // column keeps the step texts left-aligned even when a text wraps.
                listOf(
                    "Tap Copy script below.",
                    "Open your sheet, then Extensions, then Apps Script.",
                    "Paste it, tap Save, pick “setup” in the function list and tap Run. Approve once.",
                ).forEachIndexed { i, s ->
                    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                        Text(
                            "${i + 1}.", Modifier.width(22.dp),
                            color = Palette.faint, style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(s, style = MaterialTheme.typography.bodyMedium)
                    }
                }

                Spacer(Modifier.height(12.dp))

                PrimaryButton(
                    "Copy script", onCopyScript,
                    Modifier.fillMaxWidth().testTag("copy_script"),
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Both buttons take weight(1f), so they split the row width equally whatever
                    // their labels.
                    SoftButton(
                        "Copy link", onCopyLink,
                        Modifier.weight(1f).testTag("copy_link"),
                    )
                    // The label follows the current preview state, and the click flips it. The
                    // rememberSaveable state causes the recomposition that shows or hides the
                    // script.
                    SoftButton(
                        if (preview) "Hide script" else "Show script",
                        { preview = !preview },
                        Modifier.weight(1f).testTag("toggle_script"),
                    )
                }

                if (preview) {
                    Spacer(Modifier.height(8.dp))
                    // With softWrap off and Clip overflow, long script lines stay on one line and
                    // are read by scrolling sideways. maxLines caps the preview at 40 lines.
                    // Because padding comes after horizontalScroll in the chain, it sits inside
                    // the scrolling area and moves with the text, while clip and background stay
                    // fixed.
                    Text(
                        webhook.script,
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontSize = 11.sp, fontFamily = FontFamily.Monospace, lineHeight = 15.sp,
                        ),
                        // No wrap / no ellipsis: scroll horizontally instead.
                        overflow = TextOverflow.Clip,
                        softWrap = false,
                        maxLines = 40,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(buttonShape)
                            .background(Palette.surface)
                            .horizontalScroll(rememberScrollState())
                            .padding(12.dp)
                            .testTag("script_text"),
                        color = Palette.muted,
                    )
                }

                Spacer(Modifier.height(4.dp))
                // The button only sets confirm. It is disabled while busy, so a new dialog cannot
                // be opened during a pending operation.
                TextButton(
                    onClick = { confirm = true },
                    enabled = !busy,
                    modifier = Modifier.testTag("regenerate_link"),
                ) { Text("Regenerate link") }
                Text(
                    "Keep this link private.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Palette.faint,
                )
            }
        }
    }

    // The dialog sits outside the card, so it shows over the screen in every card state whenever
    // confirm is true. Dismissing by back or an outside tap, and Cancel, only clear the flag.
    // Confirm clears the flag before calling onRegenerate, so the dialog closes even if the
    // callback starts long work.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text("Regenerate link?") },
            text = { Text("The current script stops working. You'll paste the new one.") },
            confirmButton = {
                TextButton(
                    onClick = { confirm = false; onRegenerate() },
                    modifier = Modifier.testTag("confirm_regenerate"),
                ) { Text("Regenerate") }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) { Text("Cancel") }
            },
            shape = cardShape,
            containerColor = Palette.white,
        )
    }
}

/**
 * Draws a pill-shaped chip with a small dot: green when active, faint otherwise. The label is
 * limited to one line, so long labels rely on the caller's horizontally scrolling row to stay
 * fully visible. The caller's modifier is applied first, so a test tag passed in lands on the
 * whole chip.
 */
@Composable
private fun StatusDot(text: String, active: Boolean, modifier: Modifier = Modifier) {
    Row(
        modifier
            .clip(androidx.compose.foundation.shape.CircleShape)
            .background(Palette.surface)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(8.dp).clip(androidx.compose.foundation.shape.CircleShape)
                .background(if (active) Palette.green else Palette.faint),
        )
        Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.labelMedium, color = Palette.ink, maxLines = 1)
    }
}
