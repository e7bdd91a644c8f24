/*
 * Draws the settings panel for the chat bubble as an extension on AnimatedVisibilityScope, so it
 * is called from inside an animated visibility block. It holds no state of its own: it reads the
 * pending setup steps, the current settings and the hidden-chat count, and sends every action back
 * through callbacks. Each setting edit copies the current settings with one field changed and
 * passes the copy to onChange, so the caller owns the settings and must recompose with the new
 * value for the change to show. Top to bottom it shows any pending setup steps, two toggles, the
 * work-hours pickers, two optional buttons and a fixed footnote.
 */
package com.talvevia.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.ChatBubbleSettings
import com.talvevia.app.data.ChatLogic

/**
 * A hidden count of zero or less leaves out the hidden-chats button, and a null onOpenHelper
 * leaves out the helper settings button. onPickTime gets true for the start time and false for the
 * end time.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AnimatedVisibilityScope.ChatBubbleCardContent(
    steps: List<BubbleStep>,
    settings: ChatBubbleSettings,
    onChange: (ChatBubbleSettings) -> Unit,
    hidden: Int,
    onShowHidden: () -> Unit,
    onOpenHelper: (() -> Unit)?,
    onStep: (BubbleStep) -> Unit,
    onPickTime: (Boolean) -> Unit,
) {
    // The 12dp spacing separates each section that is present, so sections left out by their
    // conditions leave no gap.
    Column(
        Modifier.padding(top = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Setup steps still blocking the bubble, one line each.
        if (steps.isNotEmpty()) {
            // The whole block carries the wa_setup test tag, and each line inside it carries its
            // own tag.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFFFFF6E8))
                    .padding(12.dp)
                    .testTag("wa_setup"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.WarningAmber, null, Modifier.size(18.dp), Color(0xFFB36B00))
                    Spacer(Modifier.width(6.dp))
                    // This runs only when the list is not empty: one step shows "One step left",
                    // and three steps show "3 steps left".
                    Text(
                        if (steps.size == 1) "One step left" else "${steps.size} steps left",
                        color = Color(0xFFB36B00),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // Lines appear in the order of the list. Every button hands the step itself to
                // onStep, so the caller decides what each step opens.
                steps.forEach { step ->
                    when (step) {
                        BubbleStep.InstallHelper -> SetupLine(
                            title = "Install TalveVia Helper",
                            detail = "A small add-on that tells TalveVia which WhatsApp chat is open. " +
                                "It reads only the name or number at the top of a chat, never messages.",
                            button = "Get it",
                            tag = "wa_get_helper",
                        ) { onStep(step) }
                        BubbleStep.UpdateHelper -> SetupLine(
                            title = "Update TalveVia Helper",
                            detail = "This TalveVia needs a newer helper. Install the latest one.",
                            button = "Get it",
                            tag = "wa_update_helper",
                        ) { onStep(step) }
                        BubbleStep.HelperChats -> SetupLine(
                            title = "Finish setting up the Helper",
                            detail = "Opens TalveVia Helper: turn on \"WhatsApp chats\" there. " +
                                "It has no icon of its own, so come back here to open it.",
                            button = "Set up",
                            tag = "wa_open_helper",
                        ) { onStep(step) }
                        BubbleStep.Overlay -> SetupLine(
                            title = "Show over other apps",
                            detail = "So the bubble can float over WhatsApp.",
                            button = "Allow",
                            tag = "wa_allow_overlay",
                        ) { onStep(step) }
                    }
                }
            }
        }

        // Only logSends changes in the copy, and every other field keeps its current value.
        Toggle(
            "Log messages you send",
            "Sending a message to a lead adds \"Messaged on WhatsApp\" to it " +
                "(once every 30 minutes).",
            settings.logSends,
            "wa_log_sends",
        ) { onChange(settings.copy(logSends = it)) }

        // Turning this off changes only workHoursOnly, so workStart, workEnd and the chosen days
        // stay in settings for when it is turned back on.
        Toggle(
            "Only in work hours",
            "Outside these hours the bubble stays away.",
            settings.workHoursOnly,
            "wa_work_only",
        ) { onChange(settings.copy(workHoursOnly = it)) }
        // The time and day pickers are shown only while workHoursOnly is on.
        if (settings.workHoursOnly) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This pill does not change settings itself: it asks the caller, through
                // onPickTime(true), to pick the start time. The shown text comes from
                // ChatLogic.clock applied to workStart.
                Pill(ChatLogic.clock(settings.workStart), false,
                    { onPickTime(true) }, Modifier.testTag("wa_start"))
                Text("to", color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
                // This pill passes false, so the caller knows to pick the end time.
                Pill(ChatLogic.clock(settings.workEnd), false,
                    { onPickTime(false) }, Modifier.testTag("wa_end"))
            }
            // The day pills get onChange, so they can change settings directly and do not need
            // this function.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                content = ChatBubbleWorkDays(settings, onChange),
            )
        }

        // Names how many chats are hidden and offers to show the bubble there again.
        if (hidden > 0) {
            // Singular or plural follows the count: 1 gives "Show in 1 hidden chat again", and 4
            // gives "Show in 4 hidden chats again".
            SoftButton(
                "Show in $hidden hidden chat${if (hidden == 1) "" else "s"} again",
                onShowHidden,
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .testTag("wa_show_hidden"),
            )
        }

        // Helper settings, unless the "Finish setting up" step already leads there.
        if (onOpenHelper != null && steps.none { it == BubbleStep.HelperChats }) {
            // While the HelperChats step is in the list, its own "Set up" button is the only way
            // in, so this button is not shown.
            SoftButton(
                "TalveVia Helper settings",
                onOpenHelper,
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .testTag("wa_helper_settings"),
            )
        }

        // This footnote is always shown, whatever the settings, steps or hidden count.
        Text(
            "Drag the bubble onto ✕ to hide it in one chat. " +
                "Your messages are never read or stored. " +
                "A TalveVia button on every screen is Android's accessibility shortcut: " +
                "turn off \"shortcut\" for TalveVia Helper in Settings → Accessibility.",
            color = Palette.faint,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
