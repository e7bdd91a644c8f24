package com.talvevia.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvevia.app.data.SalesLogic

// FlowRow content with one pill per follow-up preset; the tapped preset becomes the selected one.
@Composable
internal fun FlowRowScope.NewLeadFollowChips(
    follow: SalesLogic.FollowUp,
    onSelect: (SalesLogic.FollowUp) -> Unit,
) {
        for (option in SalesLogic.FollowUp.entries) {
            // follow is read during composition, so the choice made on tap recomposes the row and
            // moves the highlight.
            val selected = follow == option
            Pill(
                label = option.label,
                selected = selected,
                onClick =
                    remember(option) {
                        {
                            // Nothing is deselected. Tapping the already selected preset just sets
                            // it again.
                            onSelect(option)
                        }
                    },
                modifier = Modifier.testTag("chat_new_follow_${option.name}"),
            )
        }
    }
