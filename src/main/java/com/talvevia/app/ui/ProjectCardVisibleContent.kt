/*
 * Lays out the lower body of a project card inside an animated-visibility scope: a sources line, a
 * stats panel, then a row with an open-leads button and, for owners only, a settings button. The
 * owner flag goes both to the sources line and to the settings check. Each callback goes only to
 * the one control that fires it, so this code keeps no state of its own.
 */
package com.talvevia.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.talvevia.app.data.Project

@Composable
internal fun AnimatedVisibilityScope.ProjectCardVisibleContent(
    project: Project,
    owner: Boolean,
    onConnect: () -> Unit,
    onOpen: () -> Unit,
    onSettings: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.height(14.dp))
        // The connect callback is handed only to the sources line, along with the owner flag that
        // it also receives.
        SourcesLine(project, owner, onConnect)
        Spacer(modifier = Modifier.height(12.dp))
        StatPanel(project)
        Spacer(modifier = Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f makes the open button take all row width left over, so it fills the row
            // for non-owners and shrinks beside the 54dp settings button for owners.
            PrimaryButton(
                "Open leads",
                onOpen,
                modifier = Modifier
                    .weight(1f)
                    .testTag("open_leads"),
            ) {
                // The icon is decorative because the button label already names the action, hence
                // no content description.
                Icon(Icons.Rounded.ArrowForward, contentDescription = null)
            }
            // Only the project owner can reach the settings screen.
            if (owner) {
                // The gap sits inside the owner check so a non-owner row gets no trailing space.
                Spacer(modifier = Modifier.width(10.dp))
                RoundIconButton(
                    Icons.Rounded.Tune,
                    "Project settings",
                    onSettings,
                    Modifier.testTag("project_settings"),
                    size = 54.dp,
                )
            }
        }
    }
}
