package com.talvevia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.LeadSource

// Handlers used by the source sheet for its flag state and its link and key rows.
private fun readSheetFlag(state: MutableState<Boolean>): Boolean {
    // Reading value during composition subscribes the caller, so it recomposes when the flag
    // changes.
    return state.value
}

private fun writeSheetFlag(state: MutableState<Boolean>, value: Boolean) {
    // Writing value schedules recomposition of every reader of this state.
    state.value = value
}

private fun labeledFormUrl(
    function: (String, String) -> Unit,
    source: LeadSource,
) {
    // The label string is passed as the first argument and the raw form link as the second.
    function("Form link", source.formUrl)
}

private fun formUrlAction(
    function: (String) -> Unit,
    source: LeadSource,
) {
    function(source.formUrl)
}

private fun formUrlSecondAction(
    function: (String) -> Unit,
    source: LeadSource,
) {
    function(source.formUrl)
}

private fun labeledUrl(
    function: (String, String) -> Unit,
    source: LeadSource,
) {
    function("Link", source.url)
}

private fun urlAction(
    function: (String) -> Unit,
    source: LeadSource,
) {
    function(source.url)
}

private fun labeledKey(
    function: (String, String) -> Unit,
    source: LeadSource,
) {
    function("Key", source.key)
}

/**
 * The test tag sits on the value box, not the label, so tests match only the shown value.
 */
@androidx.compose.runtime.Composable
private fun LinkBox(label: String, value: String, tag: String) {
    androidx.compose.foundation.layout.Column {
        androidx.compose.material3.Text(
            label,
            color = Palette.muted,
            style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
        )
        androidx.compose.foundation.layout.Spacer(Modifier.height(4.dp))
        androidx.compose.material3.Text(
            value,
            color = Palette.ink,
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall.copy(
                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
            ),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Palette.surface)
                .padding(12.dp)
                .testTag(tag),
        )
    }
}

@androidx.compose.runtime.Composable
private fun Banner(text: String) {
    androidx.compose.foundation.layout.Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFFDF1F1))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text beside it carries the message.
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.Rounded.WarningAmber,
            contentDescription = null,
            tint = Palette.red,
            modifier = Modifier.size(18.dp),
        )
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        androidx.compose.material3.Text(
            text,
            color = Palette.red,
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The placeholder slot is always filled, so an empty placeholder still composes an empty Text.
 */
@androidx.compose.runtime.Composable
private fun SheetFieldRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    readOnly: Boolean = false,
    placeholder: String = "",
    onCopy: (() -> Unit)? = null,
    onRegenerate: (() -> Unit)? = null,
    onClear: (() -> Unit)? = null,
    fieldTest: String,
    actionTest: String = "",
) {
    androidx.compose.foundation.layout.Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A read-only row is also disabled, so it takes no focus or edits and falls back to the
        // default disabled colors, since only the focused and unfocused colors are set below. The
        // weight gives the field whatever width the action buttons leave.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = { androidx.compose.material3.Text(label) },
            placeholder = { androidx.compose.material3.Text(placeholder) },
            modifier = Modifier
                .weight(1f)
                .testTag(fieldTest),
            singleLine = false,
            enabled = !readOnly,
            readOnly = readOnly,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Palette.accentDeep,
                unfocusedBorderColor = Palette.line,
                focusedLabelColor = Palette.accentDeep,
                cursorColor = Palette.accentDeep,
            ),
        )
        // Each action button appears only when its callback is non-null, in the fixed order Copy,
        // New ID, Clear.
        if (onCopy != null) {
            TextButton(onClick = onCopy) { androidx.compose.material3.Text("Copy", color = Palette.accentDeep) }
        }
        if (onRegenerate != null) {
            // Only the New ID button carries a test tag; if onRegenerate is passed without
            // actionTest, the tag is the empty default.
            TextButton(onClick = onRegenerate, modifier = Modifier.testTag(actionTest)) {
                androidx.compose.material3.Text("New ID", color = Palette.accent)
            }
        }
        if (onClear != null) {
            TextButton(onClick = onClear) { androidx.compose.material3.Text("Clear", color = Palette.muted) }
        }
    }
}
