package com.talvevia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/* Read and write the boolean flag held in the pipeline card's state. */
private fun readPipelineFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing the state makes Compose recompose whatever reads it.
 */
internal fun writePipelineFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Note telling the user that this lead can only be viewed. */
@Composable
fun ViewOnlyNote(modifier: Modifier = Modifier) {
    // Clip comes before background so the fill follows buttonShape rather than a rectangle.
    Row(
        modifier
            .fillMaxWidth()
            .clip(buttonShape)
            .background(Palette.surface)
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag("view_only"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, since the text below says the same to screen readers.
        Icon(
            Icons.Rounded.Visibility, null,
            modifier = Modifier.size(18.dp),
            tint = Palette.muted,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            "View only. You can call or message this lead, but not change it.",
            color = Palette.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Uppercased section title with an optional subtitle and trailing content. */
@Composable
fun SectionHeader(
    title: String,
    subtitle: String? = null,
    color: Color = Palette.muted,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title is always drawn in the faint colour; the color parameter only tints the
        // subtitle.
        Text(
            title.uppercase(),
            color = Palette.faint,
            style = MaterialTheme.typography.labelMedium,
        )
        // Only a null subtitle skips the gap; an empty string still adds the 8dp spacer.
        if (subtitle != null) {
            Spacer(Modifier.width(8.dp))
            Text(
                subtitle,
                color = color,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The weighted spacer takes all leftover width, so trailing content always sits at the end
        // edge; with no trailing content it just fills the gap.
        Spacer(Modifier.weight(1f))
        trailing?.invoke()
    }
}

/** Round black chip with a plus icon and a label. */
@Composable
fun AddChip(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clip comes before background so the black fill is circular.
    Row(
        modifier
            .clip(CircleShape)
            .background(Palette.black)
            .bounceClick(onClick = onClick)
            .padding(start = 10.dp, end = 14.dp, top = 7.dp, bottom = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Add, null, modifier = Modifier.size(16.dp), tint = Palette.white)
        Spacer(Modifier.width(4.dp))
        Text(label, color = Palette.white, style = MaterialTheme.typography.labelMedium)
    }
}
