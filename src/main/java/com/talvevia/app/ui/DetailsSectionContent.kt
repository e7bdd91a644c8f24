/*
 * Renders a save button inside an animated section body. Pressing it hands the current values of
 * the three caller-owned text states to the save callback, together with a completion function
 * that does nothing.
 */
package com.talvevia.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Body of the expanded details section: saves the edited name, color and description.
@Composable
internal fun AnimatedVisibilityScope.DetailsSectionContent(
    onSave: (String, String, String, () -> Unit) -> Unit,
    name: MutableState<String>,
    color: MutableState<String>,
    description: MutableState<String>,
    error: String?,
    busy: Boolean,
) {
    Column {
        Spacer(Modifier.height(12.dp))
        // The button is enabled only while error is null, so any field error blocks saving. The
        // values are read at click time, not when the button is composed.
        PrimaryButton(
            "Save details",
            { onSave(name.value, color.value, description.value) {} },
            Modifier.fillMaxWidth(),
            enabled = error == null,
            loading = busy
        )
    }
}
