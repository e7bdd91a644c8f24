package com.talvevia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Content of a soft button: an optional icon and single-line text. */
internal fun SoftButtonContent(
    leading: (@Composable () -> Unit)?,
    text: String,
): @Composable RowScope.() -> Unit = {
    leading?.invoke()
    if (leading != null) Spacer(Modifier.width(8.dp))
    // A long label is cut to one line with an ellipsis.
    Text(text, style = MaterialTheme.typography.labelLarge, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
}
