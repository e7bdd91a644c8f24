package com.talvevia.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvevia.app.data.SalesLogic

// FlowRow content with one pill per follow-up preset; the tapped preset becomes the selected one.
internal fun ChatNewLeadCardFollowRow(
    follow: MutableState<SalesLogic.FollowUp>,
): @Composable FlowRowScope.() -> Unit =
    {
        val followUps = SalesLogic.FollowUp.entries
        for (option in followUps) {
            // follow.value is read during composition, so the write on tap recomposes the row and
            // moves the highlight.
            val selected = follow.value == option
            Pill(
                label = option.label,
                selected = selected,
                onClick =
                    remember(option) {
                        {
                            // Nothing is deselected. Tapping the already selected preset just sets
                            // it again.
                            follow.value = option
                        }
                    },
                modifier = Modifier.testTag("chat_new_follow_${option.name}"),
            )
        }
    }
