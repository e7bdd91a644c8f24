/*
 * Builds the inner content of a primary button, which switches between a spinner and a label row
 * by whether it is loading. When loading changes, the new content fades in over 160 ms while the
 * old fades out over 120 ms. The returned lambda runs in the RowScope of whatever button hosts it.
 */
package com.talvevia.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Content of a primary button: with [loading], a spinner replaces the text with a smooth
 * crossfade.
 */
internal fun PrimaryButtonContent(
    loading: Boolean,
    leading: (@Composable () -> Unit)?,
    text: String,
): @Composable RowScope.() -> Unit = {
    AnimatedContent(
        targetState = loading,
        transitionSpec = { fadeIn(tween(160)) togetherWith fadeOut(tween(120)) },
        label = "buttonContent",
    ) { l ->
        if (l) {
            // While loading, the leading icon and text are both hidden, and only this 20 dp
            // spinner shows.
            CircularProgressIndicator(Modifier.size(20.dp), color = Palette.white, strokeWidth = 2.dp)
        } else {
            // AnimatedContent stacks its content in a box, so this Row keeps the icon and text
            // side by side.
            Row(verticalAlignment = Alignment.CenterVertically) {
                leading?.invoke()
                // The 10 dp gap is added only when there is an icon, so a text-only label has no
                // leading space.
                if (leading != null) Spacer(Modifier.width(10.dp))
                // A long label is cut to one line with an ellipsis.
                Text(text, style = MaterialTheme.typography.labelLarge, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
