/*
 * Draws the settings card for the chat bubble: a header row with an icon, two lines of explanation
 * and a master switch, and below it a section that animates in only while settings.enabled is
 * true. The card keeps no state of its own. Every change leaves through onChange as a copy of the
 * settings, so the caller must store it and pass it back before the switch or the section can
 * change. SetupLine and Toggle are shared row layouts: a text column that takes the free width,
 * then a pill button or a switch on the right, each with a test tag.
 */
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
    // The "wa_bubble" tag on the outer card lets UI tests find the whole card, separately from the
    // "wa_switch" tag on its switch.
    SoftCard(
        modifier = modifier.fillMaxWidth().testTag("wa_bubble"),
        padding = 16.dp
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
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
            // weight(1f) gives this column whatever width is left after the 42dp icon, the two
            // spacers and the switch. The long description therefore wraps instead of pushing the
            // switch off the row.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                Text("Bubble in WhatsApp chats", style = MaterialTheme.typography.titleMedium)
                Text(
                    "While a chat is open, the TalveVia logo floats on the right. Tap it to see the lead's notes, add one, change the status or set a follow-up.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Palette.muted
                )
            }
            Spacer(Modifier.width(8.dp))
            // The switch is controlled: its position always comes from settings.enabled, and a tap
            // only sends a copy with enabled changed. If the caller ignores onChange, the switch
            // stays where it was.
            Switch(
                checked = settings.enabled,
                onCheckedChange = { onChange(settings.copy(enabled = it)) },
                modifier = Modifier.testTag("wa_switch"),
                colors = blackSwitch()
            )
        }

        // The fade combined with a vertical expand or shrink lets the card's height change
        // smoothly instead of jumping. When hidden, the content leaves composition once the exit
        // animation ends.
        AnimatedVisibility(
            visible = settings.enabled,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()
        ) {
            // These arguments are positional, so their order must match ChatBubbleCardContent's
            // parameter list. Reordering one side without the other would pass values to the wrong
            // parameters, or fail to compile where the types differ.
            ChatBubbleCardContent(steps, settings, onChange, hidden, onShowHidden, onOpenHelper, onStep, onPickTime)
        }
    }
}

/**
 * The button is a styled Text. Modifier order matters here: clip comes before background so the
 * black fill is rounded, and bounceClick is applied outside the padding so the padded area is part
 * of the tap target.
 */
@Composable
internal fun SetupLine(title: String, detail: String, button: String, tag: String, onClick: () -> Unit) {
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
 * Stateless like the card: the switch shows only the checked value passed in. It changes only
 * after the caller handles onCheckedChange and recomposes with the new value.
 */
@Composable
internal fun Toggle(title: String, detail: String, checked: Boolean, tag: String, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            Text(detail, style = MaterialTheme.typography.bodySmall, color = Palette.muted)
        }
        Spacer(Modifier.width(8.dp))
        Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.testTag(tag), colors = blackSwitch())
    }
}
