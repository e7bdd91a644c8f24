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

/** Содержимое soft-кнопки: необязательная иконка и текст в одну строку. */
internal fun SoftButtonContent(
    leading: (@Composable () -> Unit)?,
    text: String,
): @Composable RowScope.() -> Unit = {
    leading?.invoke()
    if (leading != null) Spacer(Modifier.width(8.dp))
    // Длинная надпись обрезается до одной строки с многоточием.
    Text(text, style = MaterialTheme.typography.labelLarge, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
}
