/*
 * Builds the content lambda for a FlowRow that shows a pill for each weekday, lit when the day is
 * in settings.workDays. A tap goes through toggleWorkDay, which hands onChange a copy of the
 * settings with that day removed or added. Nothing is stored here, so the caller must pass the new
 * settings back in for the highlight to move.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvevia.app.data.ChatBubbleSettings
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale

// FlowRow content with one pill per weekday; tapping a pill toggles that day in the work days.
@OptIn(ExperimentalLayoutApi::class)
internal fun ChatBubbleWorkDays(
    settings: ChatBubbleSettings,
    onChange: (ChatBubbleSettings) -> Unit,
): @Composable FlowRowScope.() -> Unit =
    {
        for (day in DayOfWeek.entries) {
            val isOn = day in settings.workDays
            // Locale.ENGLISH keeps short labels such as "Mon" in English whatever the device
            // language is.
            val label = day.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
            // The remember is keyed on all four captured values, so the lambda is rebuilt after
            // every settings change. A lambda captured only once would keep toggling against the
            // old settings.
            val onToggle =
                remember(
                    onChange,
                    settings,
                    isOn,
                    day,
                ) {
                    { toggleWorkDay(onChange, settings, isOn, day) }
                }
            // The tag uses DayOfWeek.value, which runs from 1 for Monday to 7 for Sunday, so
            // Wednesday is "wa_day_3".
            Pill(
                label = label,
                selected = isOn,
                onClick = onToggle,
                modifier = Modifier.testTag("wa_day_${day.value}"),
            )
        }
    }

private fun toggleWorkDay(
    onChange: (ChatBubbleSettings) -> Unit,
    settings: ChatBubbleSettings,
    isOn: Boolean,
    day: DayOfWeek,
) {
    onChange(
        settings.copy(
            workDays =
                if (isOn) {
                    // Removing the last remaining day leaves workDays empty, and nothing here
                    // blocks that.
                    settings.workDays - day
                } else {
                    // This branch runs only when the day is absent, so adding it cannot create a
                    // duplicate.
                    settings.workDays + day
                },
        ),
    )
}
