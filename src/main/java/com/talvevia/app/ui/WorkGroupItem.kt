/*
 * Adds one lazy-list item holding the work settings group, whose rows open the Calls, Reminders
 * and WhatsApp pages through open. Calls and Reminders appear only for users who can edit leads,
 * and Reminders also needs hasReminders. The WhatsApp row always appears last. Each optional row
 * draws its own divider, so no divider is left after the final row.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.rounded.Alarm
import androidx.compose.material.icons.rounded.PhoneCallback
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvevia.app.data.Access

internal fun LazyListScope.WorkGroupItem(
    access: Access, open: (SettingsPage) -> Unit, hasReminders: Boolean,
    countryCode: String, hasBubble: Boolean,
) {
    item {
        SettingsGroup(Modifier.appear(2).testTag("group_work")) {
            // Without canEditLeads this row and its divider are both skipped.
            if (access.canEditLeads) {
                SettingsRow(
                    Icons.Rounded.PhoneCallback, "Calls",
                    "Auto call log and the note after a call",
                    onClick = { open(SettingsPage.Calls) },
                    keyTag = "section_calls", tile = Tile.Green,
                )
                RowDivider()
            }
            // Both flags must hold: hasReminders true with canEditLeads false still hides the row.
            if (hasReminders && access.canEditLeads) {
                SettingsRow(
                    Icons.Rounded.Alarm, "Reminders",
                    "Ring on this phone when a follow-up is due",
                    onClick = { open(SettingsPage.Reminders) },
                    keyTag = "section_reminders", tile = Tile.Orange,
                )
                RowDivider()
            }
            // With countryCode "91" the subtitle is "Country code +91", plus " · chat bubble" only
            // when hasBubble and canEditLeads are both true.
            SettingsRow(
                Icons.AutoMirrored.Rounded.Chat, "WhatsApp",
                "Country code +$countryCode" +
                    if (hasBubble && access.canEditLeads) " · chat bubble" else "",
                onClick = { open(SettingsPage.WhatsApp) },
                keyTag = "section_whatsapp", tile = Tile.Teal,
            )
        }
    }
}
