/*
 * Emits follow-up chips inside a FlowRow. An optional clock chip shows the time taken from the
 * note, and after it comes a pill for each SalesLogic.FollowUp preset. A chip is lit when the
 * follow passed in equals Follow.FromNote or equals a newly built Follow.Preset for that option.
 * The row keeps no state and only reports the chosen Follow through onSelect. The caller must feed
 * the new follow back in before the highlight moves.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.SalesLogic
import java.time.LocalDateTime

// FlowRow content with the follow-up choices: the time taken from the note (if any) and one pill per preset.
@Composable
internal fun FlowRowScope.LeadFollowChips(
    fromNote: LocalDateTime?,
    follow: Follow,
    onSelect: (Follow) -> Unit,
) {
        if (fromNote != null) {
            // follow is what the caller read; taps go to onSelect instead. This chip appears only
            // when the note yielded a time.
            val isOn = follow == Follow.FromNote
            // Clip comes before background and clickable, so both the fill and the touch ripple
            // take the circle shape. Padding comes after clickable, so the padded area is part of
            // the tap target. When selected, the chip uses black with white ink; otherwise it uses
            // Palette.picked with pickedInk.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier =
                    Modifier.clip(CircleShape)
                        .background(if (isOn) Palette.black else Palette.picked)
                        .clickable(
                            onClick = remember { { onSelect(Follow.FromNote) } },
                        )
                        .padding(horizontal = 14.dp, vertical = 9.dp)
                        .testTag("chat_follow_note"),
            ) {
                // The icon has no content description because the time text beside it already
                // carries the meaning.
                Icon(
                    imageVector = Icons.Rounded.Schedule,
                    contentDescription = null,
                    tint = if (isOn) Palette.white else Palette.pickedInk,
                    modifier = Modifier.size(15.dp),
                )
                Spacer(Modifier.width(6.dp))
                // Inside this branch fromNote is smart-cast to non-null, so the formatter always
                // receives a real time.
                Text(
                    text = suggestFmt.format(fromNote),
                    color = if (isOn) Palette.white else Palette.pickedInk,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        // The presets follow the note chip, in the enum's declaration order.
        for (option in SalesLogic.FollowUp.entries) {
            val selected = follow == Follow.Preset(option)
            Pill(
                label = option.label,
                selected = selected,
                onClick =
                    remember(option) {
                        {
                            // Tapping the preset that is already lit reports the same value again
                            // rather than clearing the selection.
                            onSelect(Follow.Preset(option))
                        }
                    },
                modifier = Modifier.testTag("chat_follow_${option.name}"),
            )
        }
    }
