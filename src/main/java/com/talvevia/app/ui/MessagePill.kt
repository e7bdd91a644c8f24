/*
 * Renders a bottom-anchored status area that shows either a transient message or an offline
 * indicator that can be tapped to retry. MessageArea picks one state from its two nullable inputs
 * and hands it to AnimatedContent, which fades and slides from the previous state to the new one.
 * A message becomes a dark MessagePill whose icon and accent colour come from its kind through
 * iconAndTint. The offline label becomes a light OfflinePill that calls onRetry when tapped. Both
 * pills are polite live regions, so accessibility services announce changes without interrupting
 * speech.
 */
package com.talvevia.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvevia.app.data.MessageKind
import com.talvevia.app.data.Messages

/**
 * Shows the current message as a pill, or the offline pill when there is no message,
 * animating between states.
 */
@Composable
fun MessageArea(
    message: String?,
    offline: String?,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A message takes precedence: when both inputs are non-null the message pill shows, and the
    // offline pill returns only once message is null again. The message's kind comes from
    // Messages.kindOf on its text, while the offline label is always given the Offline kind and
    // pill = true.
    val shown: Shown? = when {
        message != null -> Shown(message, Messages.kindOf(message), pill = false)
        offline != null -> Shown(offline, MessageKind.Offline, pill = true)
        else -> null
    }

    // Entering content fades over 180 ms and slides over 220 ms, while exiting content uses the
    // shorter 140 and 180 ms. Both slides offset by half the content height, so a 40 px pill
    // starts or ends 20 px below its resting place.
    AnimatedContent(
        targetState = shown,
        modifier = modifier,
        transitionSpec = {
            (fadeIn(tween(180)) + slideInVertically(tween(220)) { it / 2 }) togetherWith
                (fadeOut(tween(140)) + slideOutVertically(tween(180)) { it / 2 })
        },
        contentAlignment = Alignment.BottomCenter,
        label = "message",
    ) { current ->
        when {
            // The null state still renders a zero-height spacer, so the last pill has something to
            // transition to and the area collapses.
            current == null -> Spacer(Modifier.height(0.dp))
            // The pill flag, not the kind, picks the layout. A message that kindOf classifies as
            // Offline is still drawn as the dark MessagePill with a cloud icon.
            current.pill -> OfflinePill(current.text, onRetry)
            else -> MessagePill(current.text, current.kind)
        }
    }
}

@Composable
fun MessagePill(
    text: String,
    kind: MessageKind,
    modifier: Modifier = Modifier,
) {
    // The tint colours the icon and, at 18% alpha, the circle behind it.
    val (icon, tint) = kind.iconAndTint()
    // The modifier order matters. Shadow comes before clip so the shadow is not clipped away, and
    // clip comes before background so the black fill follows the 18 dp corners. Padding comes
    // after background so it sits inside the fill.
    Row(
        modifier = modifier
            .widthIn(max = 420.dp)
            .shadow(
                elevation = 12.dp,
                shape = RoundedCornerShape(18.dp),
                ambientColor = Color(0x22000000),
                spotColor = Color(0x33000000),
            )
            .clip(RoundedCornerShape(18.dp))
            .background(Palette.Black)
            .padding(start = 12.dp, end = 16.dp, top = 10.dp, bottom = 10.dp)
            .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite }
            .testTag("message_pill"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(tint.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = tint)
        }
        Spacer(Modifier.width(10.dp))
        // Text longer than two lines is cut off with an ellipsis, and the pill's width is capped
        // at 420 dp.
        Text(
            text = text,
            color = Palette.White,
            style = MaterialTheme.typography.bodyMedium.copy(
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 19.sp,
            ),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun OfflinePill(
    label: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // bounceClick sits before padding, so the whole pill, padding included, is the retry target.
    Row(
        modifier = modifier
            .shadow(8.dp, CircleShape, ambientColor = Color(0x1A000000), spotColor = Color(0x26000000))
            .clip(CircleShape)
            .background(Palette.White)
            .bounceClick(onClick = onRetry)
            .padding(start = 10.dp, end = 12.dp, top = 7.dp, bottom = 7.dp)
            .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite }
            .testTag("offline_pill"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(imageVector = Icons.Rounded.CloudOff, contentDescription = null, modifier = Modifier.size(15.dp), tint = Palette.Repeat)
        Spacer(Modifier.width(6.dp))
        Text(
            text = label,
            color = Palette.Ink,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(8.dp))
        // This is the only icon here with a content description. It gives the tappable pill a
        // spoken action, while the cloud icon stays decorative.
        Icon(imageVector = Icons.Rounded.Refresh, contentDescription = "Try again", modifier = Modifier.size(15.dp), tint = Palette.Muted)
    }
}

/**
 * The when has no else branch, so any new MessageKind entry must be given an icon and tint here
 * before this compiles.
 */
private fun MessageKind.iconAndTint(): Pair<ImageVector, Color> = when (this) {
    MessageKind.Offline -> Icons.Rounded.CloudOff to Color(0xFFFFB86B)
    MessageKind.Error -> Icons.Rounded.ErrorOutline to Color(0xFFFF8A80)
    MessageKind.Done -> Icons.Rounded.CheckCircle to Color(0xFF6EE7A8)
    MessageKind.Info -> Icons.Rounded.Info to Color(0xFFB4C6FF)
}
