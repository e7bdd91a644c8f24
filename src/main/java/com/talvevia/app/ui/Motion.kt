/*
 * Compose modifiers that add motion and touch feedback to elements. pressScale watches an
 * interaction source for presses and springs a graphics-layer scale toward a target. bounceClick
 * and bounceCombinedClick each create one source, hand it to both pressScale and the click
 * handler, and fire a haptic before the caller's action. appear fades and lifts an element in
 * once, after an index-based delay, and shimmer sweeps a gradient across the background in an
 * endless loop. Each modifier builds its state inside composed, so every element it is applied to
 * keeps its own animation.
 */
package com.talvevia.app.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalInspectionMode

/** Springs the element down to [pressedScale] while [source] is pressed. */
fun Modifier.pressScale(
    source: MutableInteractionSource,
    pressedScale: Float = 0.96f,
): Modifier = composed {
    // Becomes true while a press from this source is in progress and false on release or cancel,
    // which flips the spring target below.
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) pressedScale else 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMedium,
        ),
        label = "pressScale",
    )
    // The scale is read inside the layer block, so animation frames update the layer transform
    // rather than layout; the element's measured size stays the same while it shrinks visually.
    graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}

/**
 * Click without ripple: press scale plus an optional haptic tick before
 * [onClick] runs.
 */
fun Modifier.bounceClick(
    enabled: Boolean = true,
    haptic: Boolean = true,
    onClick: () -> Unit,
): Modifier = composed {
    // Remembered once per element so the same source drives both the press scale and the
    // clickable; with separate sources the scale would never see the press.
    val source = remember { MutableInteractionSource() }
    val feedback = LocalHapticFeedback.current
    pressScale(source = source).clickable(
        interactionSource = source,
        indication = null,
        enabled = enabled,
        onClick = {
            if (haptic) feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove) // tick
            onClick()
        },
    )
}

/**
 * combinedClickable is marked experimental in Foundation, hence the opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.bounceCombinedClick(
    onLongClick: (() -> Unit)?,
    onClick: () -> Unit,
): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    val feedback = LocalHapticFeedback.current
    pressScale(source = source).combinedClickable(
        interactionSource = source,
        indication = null,
        onLongClick = onLongClick?.let { action ->
            {
                // Passing null for onLongClick leaves long press unhandled; otherwise it gets the
                // stronger LongPress haptic. Unlike bounceClick, this modifier has no flag to turn
                // haptics off.
                feedback.performHapticFeedback(HapticFeedbackType.LongPress) // confirm
                action()
            }
        },
        onClick = {
            feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove) // tick
            onClick()
        },
    )
}

/**
 * Fade + rise the first time an element is composed. `index` staggers a group
 * so its items arrive one after another. The once-flag survives configuration
 * change, so rotating does not replay it.
 *
 * Inert in previews.
 */
fun Modifier.appear(index: Int = 0): Modifier = composed {
    // In previews the element is returned unchanged, so it is drawn fully visible with no delay or
    // offset.
    if (LocalInspectionMode.current) return@composed this
    // When the flag is restored as true, the effect skips the delay and both animations below
    // start at their final values, because animateFloatAsState begins at its first target.
    val shown = rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (!shown.value) {
            // The delay is 38 ms per index, capped at index 8. Index 3 waits 114 ms, and index 12
            // waits 304 ms, the same as index 8. A zero or negative index gives no wait.
            kotlinx.coroutines.delay((index.coerceAtMost(8) * 38L))
            shown.value = true
        }
    }
    val alpha by animateFloatAsState(
        targetValue = if (shown.value) 1f else 0f,
        animationSpec = tween(300),
        label = "appearAlpha",
    )
    // Starts 28 px below its place and settles to 0, finishing 80 ms after the fade.
    val rise by animateFloatAsState(
        targetValue = if (shown.value) 0f else 28f,
        animationSpec = tween(380, easing = FastOutSlowInEasing),
        label = "appearLift",
    )
    graphicsLayer {
        this.alpha = alpha
        translationY = rise
    }
}

/** A repeating highlight sweep across the element's background. */
fun Modifier.shimmer(): Modifier = composed {
    val transition = rememberInfiniteTransition(label = "shimmer")
    // Moves the gradient's start x from -400 to 1400 px over 1.3 s, then jumps back. At 650 ms it
    // is 500, so the band runs from (500, 0) to (900, 120).
    val offset by transition.animateFloat(
        initialValue = -400f,
        targetValue = 1_400f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_300, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmerX",
    )
    // The end point sits 400 px right of and 120 px below the start, giving a diagonal band. The
    // brush's default clamp tile mode keeps everything outside the band at Surface.
    background(
        Brush.linearGradient(
            colors = listOf(Palette.Surface, Palette.White, Palette.Surface),
            start = Offset(offset, 0f),
            end = Offset(offset + 400f, 120f),
        )
    )
}
