package com.talvevia.app.ui

// The app theme: Material3 colours from Palette, the shared shapes and the sheet motion.

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun TalveViaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Palette.Black, onPrimary = Palette.White, secondary = Palette.Ink,
            background = Palette.White, onBackground = Palette.Ink, surface = Palette.White,
            onSurface = Palette.Ink, surfaceVariant = Palette.Surface, onSurfaceVariant = Palette.Muted,
            outline = Palette.Line, outlineVariant = Palette.Line, error = Palette.Red,
        ),
        content = content,
    )
}

val cardShape = RoundedCornerShape(20.dp)
@JvmField val CardShape = cardShape
val buttonShape = RoundedCornerShape(16.dp)
@JvmField val ButtonShape = buttonShape

object Shapes {
    val card = cardShape
}

/** Expand + fade for content that opens in place like a sheet. */
object ThemedMotion {
    val sheetEnter: EnterTransition = expandVertically(tween(260)) + fadeIn(tween(200))
    val sheetExit: ExitTransition = shrinkVertically(tween(220)) + fadeOut(tween(160))
}
