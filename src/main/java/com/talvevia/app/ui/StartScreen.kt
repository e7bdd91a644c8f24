package com.talvevia.app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// The AI-CRM hero colours: a soft violet glow that melts into indigo.
private val Violet = Color(0xFF6D4AE0)
private val Indigo = Color(0xFF4F6BFF)
private val Aqua = Color(0xFF2EC5CE)
private val VioletSoft = Color(0xFFF1EDFF)

// The warmest moment on the screen: a gentle nudge when things go wrong.
private val Amber = Color(0xFFF59E0B)

// How long each line of the reassuring message stays on screen before it
// quietly fades away for the next one.
private const val BOOT_LINE_MS = 1500L

/**
 * Rotating progress text. Not a real download percentage (there isn't one to
 * report) - just enough life that a waiting user understands something is
 * actually happening, and sees it reach a natural end instead of freezing on
 * one line. The last line holds still rather than looping forever.
 */
private val bootLines = listOf(
    "Waking up your AI assistant",
    "Syncing your leads",
    "Lining up today's follow-ups",
    "Almost ready",
)

// Quick to take off, calm to settle.
val SoftLanding = CubicBezierEasing(0.2f, 0f, 0f, 1f)

private val LogoSize = 84.dp

/** Room the halo needs around the logo; the logo itself centres inside it. */
private val HaloSize = 220.dp

/**
 * The start screen, in two moods keyed off [failed]:
 *
 * - Loading: the neural halo, logo, wordmark and a reassuring message, all on
 *   one continuous surface with the aura rather than in a box.
 * - Problem: a floating signal glyph, a framed message card and a single
 *   `Try again` action.
 */
@Composable
fun StartScreen(
    failed: Boolean,
    retrying: Boolean,
    offline: Boolean,
    detail: String?,
    onRetry: () -> Unit,
) {
    // Inspection mode freezes every animation on this screen to a fixed frame.
    val still = LocalInspectionMode.current
    Box(Modifier.fillMaxSize().background(Palette.white)) {
        // One shared aura under both moods, so switching between them is a
        // shift in colour and intensity rather than a scene change.
        Aura(still, failed)

        // Only failed switches moods. Offline, retrying or detail changes update the problem
        // content in place without replaying this transition.
        AnimatedContent(
            targetState = failed,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                // An authored overlap, not a queued one: the incoming surface
                // rises in while the outgoing one is still fading, so the
                // handover has no blank beat in the middle.
                (fadeIn(tween(420, delayMillis = 90)) +
                    scaleIn(tween(520, delayMillis = 90, easing = SoftLanding), initialScale = 0.94f))
                    .togetherWith(
                        fadeOut(tween(220)) +
                            scaleOut(tween(320), targetScale = 0.96f),
                    )
            },
            label = "start",
        ) { showProblem ->
            if (showProblem) ProblemContent(offline, detail, retrying, onRetry, still)
            else BootContent(still)
        }
    }
}

/** The calm loader: halo, logo, wordmark and status. */
@Composable
private fun BootContent(still: Boolean) {
    // The halo arrives with a short scale + fade rather than already sitting
    // there, so opening the app feels like something appearing on purpose.
    var entered by remember { mutableStateOf(still) }
    // Entered starts equal to still. In previews the halo is already at full scale and alpha.
    // Otherwise this first-frame flip is what drives the scale from 0.82 and the alpha from 0 up
    // to 1.
    LaunchedEffect(Unit) { entered = true }
    val haloScale by animateFloatAsState(
        targetValue = if (entered) 1f else 0.82f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 200f),
        label = "haloScale",
    )
    val haloAlpha by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = tween(520),
        label = "haloAlpha",
    )

    BoxWithConstraints(Modifier.fillMaxSize().testTag("start_loading")) {
        // Logo + halo pinned to the exact centre; everything else hangs off it.
        Box(Modifier.align(Alignment.Center).size(HaloSize), contentAlignment = Alignment.Center) {
            NeuralHalo(
                still,
                Modifier.matchParentSize().graphicsLayer {
                    // Scaling in graphicsLayer leaves layout untouched, so the text below does not
                    // shift while the halo grows in.
                    scaleX = haloScale
                    scaleY = haloScale
                    alpha = haloAlpha
                },
            )
            // The 84dp logo has a 42dp radius, 43.9dp at its 1.045 breathe peak. It stays inside
            // the 66dp ring.
            BreathingLogo(still)
        }

        Column(
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = maxHeight / 2 + HaloSize / 2 + 4.dp)
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "TalveVia",
                modifier = Modifier.appear(2),
                color = Palette.ink,
                style = MaterialTheme.typography.headlineMedium.copy(
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.8).sp,
                ),
            )
            Spacer(Modifier.height(10.dp))
            AiChip(Modifier.appear(3))
            Spacer(Modifier.height(32.dp))
            BootStatus(still, Modifier.appear(4))
        }

        Text(
            "Your AI sales partner",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 20.dp)
                .appear(5),
            color = Palette.faint,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The breathing logo. Scales up and back with a slow, soft landing - the same
 * rhythm the halo's glow runs on.
 */
@Composable
private fun BreathingLogo(still: Boolean) {
    val transition = rememberInfiniteTransition(label = "breathe")
    val breathe by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.045f,
        animationSpec = infiniteRepeatable(
            tween(1400, easing = SoftLanding),
            RepeatMode.Reverse,
        ),
        label = "breatheScale",
    )
    // Previews show the logo at rest size.
    val scale = if (still) 1f else breathe
    LogoMark(
        LogoSize,
        Modifier.graphicsLayer {
            scaleX = scale
            scaleY = scale
        },
    )
}

/**
 * A gradient ring rotating around the logo inside a faint guide ring, plus
 * three accent dots drifting on the guide's track, over a soft violet bloom.
 */
@Composable
private fun NeuralHalo(still: Boolean, modifier: Modifier) {
    val transition = rememberInfiniteTransition(label = "halo")
    // One full turn every 1.5s, while the dots take 14s per cycle. The fast spin reads as activity
    // and the slow drift as background.
    val spin by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1_500, easing = LinearEasing)),
        label = "spin",
    )
    val drift by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(14_000, easing = LinearEasing)),
        label = "orbit",
    )
    val glow by transition.animateFloat(
        initialValue = 0.65f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(1_400, easing = SoftLanding),
            RepeatMode.Reverse,
        ),
        label = "glow",
    )
    // Previews get a fixed frame instead of running values.
    val spinAngle = if (still) 40f else spin
    val phase = if (still) 0.08f else drift
    val intensity = if (still) 1f else glow

    Canvas(modifier) {
        val centre = center
        // Ring radius is 66dp and orbit radius is 96dp. The largest dot's glow reaches 96 + 4.5 ×
        // 2.4 = 106.8dp, inside the 110dp radius of the 220dp halo box.
        val ring = 66.dp.toPx()
        val orbit = 96.dp.toPx()

        // Soft bloom holding the logo up.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Violet.copy(alpha = 0.22f * intensity),
                    VioletSoft.copy(alpha = 0.5f * intensity),
                    Color.Transparent,
                ),
                center = centre,
                radius = ring * 1.25f,
            ),
            radius = ring * 1.25f,
            center = centre,
        )

        // A guide ring, then the gradient arc turning inside it.
        drawCircle(
            color = Palette.line,
            radius = orbit,
            center = centre,
            style = Stroke(width = 1.dp.toPx()),
        )
        // The stroked circle is uniform, so rotating it only turns the sweep gradient. Its
        // transparent end makes the arc look like it has a moving tail.
        rotate(spinAngle, centre) {
            drawCircle(
                brush = Brush.sweepGradient(
                    listOf(
                        Color.Transparent,
                        Aqua.copy(alpha = 0.4f),
                        Indigo,
                        Violet,
                    ),
                    centre,
                ),
                radius = ring,
                center = centre,
                style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round),
            )
        }

        // Accent dots drifting the larger track.
        val angle = phase * 2f * PI.toFloat()
        // The first dot does one lap per 14s drift, the second does the same lap in reverse, and
        // the third does two laps. Their spacing changes continuously while staying on the 96dp
        // track.
        val dots = listOf(
            Triple(angle + 0.4f, Violet, 4.5f),
            Triple(-angle + 2.6f, Indigo, 3.5f),
            Triple(angle * 2f + 4.4f, Aqua, 3f),
        ).map { (a, color, size) ->
            Triple(
                Offset(centre.x + cos(a) * orbit, centre.y + sin(a) * orbit),
                color,
                size.dp.toPx(),
            )
        }
        // Faint links between the dots, and a halo plus a core each.
        for (i in dots.indices) {
            val (from, _, _) = dots[i]
            // Index wraps so the last dot links back to the first, closing a triangle.
            val (to, _, _) = dots[(i + 1) % dots.size]
            drawLine(
                color = Violet.copy(alpha = 0.1f),
                start = from,
                end = to,
                strokeWidth = 1.dp.toPx(),
            )
        }
        for ((point, color, size) in dots) {
            drawCircle(color.copy(alpha = 0.18f), radius = size * 2.4f, center = point)
            drawCircle(color, radius = size, center = point)
        }
    }
}

/** The "what this is" chip. */
@Composable
private fun AiChip(modifier: Modifier = Modifier) {
    Row(
        modifier
            .clip(CircleShape)
            .background(VioletSoft)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(
            imageVector = Icons.Rounded.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Violet,
        )
        Text(
            "AI CRM",
            color = Violet,
            style = MaterialTheme.typography.labelMedium.copy(
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.2.sp,
            ),
        )
    }
}

/**
 * The reassuring message above a subtle progress bar. The bar is a smooth,
 * indeterminate shimmer rather than a percentage: it shows movement without
 * inventing a number.
 */
@Composable
private fun BootStatus(still: Boolean, modifier: Modifier = Modifier) {
    var line by remember { mutableIntStateOf(0) }
    LaunchedEffect(still) {
        // In inspection mode the first line stays put and no delay runs.
        if (still) return@LaunchedEffect
        // Steps through the lines once and stops on the last one. With four lines and 1.5s each,
        // "Almost ready" arrives after 4.5s and stays. Leaving and re-entering composition starts
        // again from the first line.
        while (line < bootLines.lastIndex) {
            delay(BOOT_LINE_MS)
            line++
        }
    }

    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        AnimatedContent(
            targetState = line,
            transitionSpec = {
                // The new line settles up out of where the old one faded.
                (
                    slideInVertically(
                        tween(380, easing = SoftLanding),
                    ) { it / 2 } + fadeIn(tween(300))
                    ).togetherWith(
                        slideOutVertically(
                            tween(300),
                        ) { -it / 2 } + fadeOut(tween(200)),
                    )
            },
            label = "bootLine",
        ) { current ->
            Text(
                bootLines[current],
                color = Palette.muted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(14.dp))
        ThinkingBar(still)
    }
}

@Composable
private fun ThinkingBar(still: Boolean) {
    val transition = rememberInfiniteTransition(label = "bar")
    val travel by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(1_300, easing = SoftLanding),
        ),
        label = "barX",
    )
    val progress = if (still) 0.45f else travel

    // A soft gradient that slides across a faint track - movement, not a
    // percentage.
    Canvas(
        Modifier
            .width(132.dp)
            .height(3.dp)
            .clip(CircleShape)
            .background(Palette.line),
    ) {
        // The moving segment is 42% of the track width.
        val segment = size.width * 0.42f
        // Progress 0 puts the segment fully off the left edge (-segment), and progress 1 puts it
        // fully off the right edge (width). The restart is therefore unseen, and the clip hides
        // the overflow. At 132dp wide, the segment is 55.44dp and travels from -55.44dp to 132dp.
        val sourceX = -segment + (size.width + segment) * progress
        drawRect(
            brush = Brush.horizontalGradient(
                colors = listOf(Color.Transparent, Indigo, Violet, Color.Transparent),
                startX = sourceX,
                endX = sourceX + segment,
            ),
            topLeft = Offset(sourceX, 0f),
            size = Size(segment, size.height),
        )
    }
}

/**
 * Slow-moving tinted clouds behind everything: barely there, drifting on
 * shared-ish cadences rather than blinking.
 *
 * [failed] calms the whole scene: a problem state should not compete visually
 * with the thing you need to act on.
 */
@Composable
private fun Aura(still: Boolean, failed: Boolean) {
    // Eased in on first composition: the background breathes in rather than
    // snapping on underneath the content.
    var shown by remember { mutableStateOf(still) }
    // Same first-frame flip as the halo. In previews the aura starts at its target strength.
    LaunchedEffect(Unit) { shown = true }
    // Multiplies every cloud's alpha: 0 before the first frame, 0.45 in the problem mood, 1 while
    // loading. Changes between these values animate over 900ms.
    val enter by animateFloatAsState(
        targetValue = when {
            !shown -> 0f
            failed -> 0.45f
            else -> 1f
        },
        animationSpec = tween(900),
        label = "auraStrength",
    )

    val transition = rememberInfiniteTransition(label = "aura")
    val drift by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            tween(10_000, easing = LinearEasing),
        ),
        label = "auraDrift",
    )
    val phase = if (still) 0.12f else drift

    Canvas(Modifier.fillMaxSize()) {
        val twoPi = 2f * PI.toFloat()
        // Each cloud moves on its own sin/cos pair with small amplitudes, 3-10% of the screen,
        // over one 10s cycle. It drifts but never leaves its corner.
        val offsetA = cos(phase * twoPi) * 0.08f
        fun cloud(colour: Color, cx: Float, cy: Float, radius: Float, alpha: Float) {
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(colour.copy(alpha = alpha * enter), Color.Transparent),
                    center = Offset(cx, cy),
                    radius = radius,
                ),
                radius = radius,
                center = Offset(cx, cy),
            )
        }

        val width = size.width
        val height = size.height
        // Radii are fractions of width (0.8-0.9), so on any screen each cloud spans most of it and
        // the gradients overlap.
        cloud(
            Violet,
            width * (0.15f + offsetA),
            height * (0.18f + sin(phase * twoPi) * 0.04f),
            width * 0.9f,
            0.13f,
        )
        cloud(
            Indigo,
            width * (0.9f + sin(phase * twoPi) * 0.06f),
            height * (0.5f + cos(phase * twoPi) * 0.05f),
            width * 0.8f,
            0.09f,
        )
        cloud(
            Aqua,
            width * (0.3f + sin(phase * twoPi + 1f) * 0.1f),
            height * (0.92f + cos(phase * twoPi) * 0.03f),
            width * 0.8f,
            0.08f,
        )
    }
}

/**
 * The problem mood: the signal glyph, a message card and the recovery action.
 * Stretches to at least the screen height and scrolls when the content does
 * not fit.
 */
@Composable
private fun ProblemContent(
    offline: Boolean,
    detail: String?,
    retrying: Boolean,
    onRetry: () -> Unit,
    still: Boolean,
) {
    // Show the real server message only when it is not a connectivity phrase
    // we already phrase nicer above; anything else is more useful than
    // "something went wrong".
    val meaningfulDetail = detail
        ?.takeUnless {
            // Offline hides any detail. Otherwise only an exact "No internet connection" or a
            // "Can't reach the server" prefix is dropped, and any other wording is shown as is.
            offline ||
                it == "No internet connection" ||
                it.startsWith("Can't reach the server")
        }

    BoxWithConstraints(Modifier.fillMaxSize().systemBarsPadding().testTag("start_problem")) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // First child of the SpaceBetween column, so the message block is spaced between this
            // spacer and the action block.
            Spacer(Modifier.height(8.dp))

            // The middle of the screen owns the message and the signal art.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                SignalArt(offline, still)
                Spacer(Modifier.height(24.dp))

                Text(
                    if (offline) "Connect to get started" else "Can't reach TalveVia",
                    color = Palette.ink,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    if (offline) {
                        "The first time on this phone, TalveVia needs the internet to load " +
                            "your leads. After that they're saved here, and open even offline."
                    } else {
                        "You're online, but our server didn't answer. It's usually back in " +
                            "a moment."
                    },
                    color = Palette.muted,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.widthIn(max = 340.dp),
                )
                // A null detail, or one filtered out above, adds no spacer either.
                if (meaningfulDetail != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        meaningfulDetail,
                        color = Palette.faint,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                Spacer(Modifier.height(20.dp))
                StatusPill(offline, retrying, still)
            }

            // The bottom belongs to the action: the tips it would cure, right
            // above the way to cure them.
            Column(
                Modifier
                    .widthIn(max = 420.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                SoftCard(Modifier.fillMaxWidth(), padding = 4.dp, elevation = 4.dp) {
                    ProblemTipsContent(offline)
                }

                PrimaryButton(
                    text = "Try again",
                    onClick = onRetry,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("start_retry"),
                    loading = retrying,
                    leadingIcon = {
                        Icon(
                            Icons.Rounded.Refresh,
                            null,
                            modifier = Modifier.size(17.dp),
                            tint = Color.White,
                        )
                    },
                )
            }
        }
    }
}

/**
 * A floating glyph for the problem mood: slashed-cloud for server trouble, a
 * broken Wi-Fi for an actual offline, on a clean white disc with a soft
 * satellite ring. Not an error-track graphic - there is nothing alarming here,
 * and nothing the user did.
 */
@Composable
private fun SignalArt(offline: Boolean, still: Boolean) {
    // Flipping offline fades the ring colour over 400ms instead of snapping.
    val accent by animateColorAsState(
        targetValue = if (offline) Palette.faint else Violet,
        animationSpec = tween(400),
        label = "ringColor",
    )

    val transition = rememberInfiniteTransition(label = "signal")
    val pulse by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2_600, easing = LinearEasing)),
        label = "signalP",
    )
    val bob by transition.animateFloat(
        initialValue = -3f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(
            tween(1_800, easing = SoftLanding),
            RepeatMode.Reverse,
        ),
        label = "bob",
    )

    Box(Modifier.size(196.dp), contentAlignment = Alignment.Center) {
        // Expanding pulse rings behind the disc.
        Canvas(Modifier.matchParentSize()) {
            // Rings grow from 52dp to 96dp radius, just outside the 48dp-radius disc.
            val base = 52.dp.toPx()
            val spread = 44.dp.toPx()
            for (i in 0 until 3) {
                // Three rings are offset by a third of a cycle and wrapped into 0..1. With pulse
                // 0.8 they sit at 0.8, 0.13 and 0.47. In still mode they sit at 0.2, 0.53 and
                // 0.87.
                val p = ((if (still) 0.2f else pulse) + i / 3f) % 1f
                // Alpha falls to 0 as a ring reaches its largest radius, 96dp, so wrapping back to
                // 52dp never shows as a jump. The 1.5dp stroke at 96dp still fits the 196dp box,
                // which has a 98dp radius.
                drawCircle(
                    color = accent.copy(alpha = (1f - p) * 0.35f),
                    radius = base + spread * p,
                    center = center,
                    style = Stroke(width = 1.5.dp.toPx()),
                )
            }
            // A faint tint behind the disc so it doesn't read as a pasted sticker.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(if (offline) Palette.surface else VioletSoft, Color.Transparent),
                    center = center,
                    radius = base * 1.5f,
                ),
                radius = base * 1.5f,
                center = center,
            )
        }

        // The disc itself, drifting a few dp on its own slow sine.
        Box(
            Modifier
                .graphicsLayer { translationY = if (still) 0f else bob.dp.toPx() }
                .size(96.dp)
                .shadow(
                    elevation = 18.dp,
                    shape = CircleShape,
                    ambientColor = Color(0x18000000),
                    spotColor = Color(0x26000000),
                )
                .clip(CircleShape)
                .background(Palette.white),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (offline) Icons.Rounded.WifiOff else Icons.Rounded.CloudOff,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = Palette.ink,
            )
        }
    }
}

/**
 * A living status line above the action: a pulsing dot and a short state the
 * card never has to say (`Reconnecting…`, waiting to be online, or a working
 * connection).
 */
@Composable
private fun StatusPill(offline: Boolean, retrying: Boolean, still: Boolean) {
    // Retrying wins over offline, so a retry while offline reads "Reconnecting…" with the violet
    // dot.
    val (text, dot) = when {
        retrying -> "Reconnecting…" to Violet
        offline -> "We'll continue as soon as you're online" to Amber
        else -> "Your internet is working" to Palette.green
    }

    Row(
        Modifier
            .clip(CircleShape)
            .background(Palette.surface)
            .padding(start = 10.dp, end = 14.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The ring pulses only while retrying or offline. A working connection shows a steady
        // green dot.
        PulseDot(dot, animating = !still && (retrying || offline))
        AnimatedContent(
            targetState = text,
            transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(160)) },
            label = "pill",
        ) { shown ->
            Text(
                shown,
                color = Palette.muted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

@Composable
private fun PulseDot(color: Color, animating: Boolean) {
    val transition = rememberInfiniteTransition(label = "dot")
    val ring by transition.animateFloat(
        initialValue = 1f,
        targetValue = 2.6f,
        animationSpec = infiniteRepeatable(tween(1_300, easing = SoftLanding)),
        label = "dotRing",
    )
    Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
        if (animating) {
            Box(
                Modifier
                    .size(8.dp)
                    .graphicsLayer {
                        scaleX = ring
                        scaleY = ring
                        // Alpha runs from 0.45 at scale 1 down to 0 at scale 2.6. The restart back
                        // to scale 1 happens while the ring is invisible. At scale 1.8 the alpha
                        // is 0.225.
                        alpha = (2.6f - ring) / 1.6f * 0.45f
                    }
                    .clip(CircleShape)
                    .background(color),
            )
        }
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
    }
}

/** One honest, specific thing the user can do about it. */
@Composable
internal fun Tip(icon: ImageVector, text: String) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(Palette.surface),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, modifier = Modifier.size(18.dp), tint = Palette.ink)
        }
        Spacer(Modifier.width(12.dp))
        Text(text, color = Palette.ink, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Whether the device currently reports an internet connection, kept fresh
 * through the default network callback for as long as the calling
 * composition is alive.
 *
 * When connectivity can't be checked (no `ConnectivityManager`, a failed
 * lookup) it assumes the device is online.
 */
@Composable
fun rememberOnline(): State<Boolean> {
    val context = LocalContext.current
    val inspection = LocalInspectionMode.current
    // Previews skip the real network registration and assume online.
    val online = remember { mutableStateOf(inspection || isOnline(context)) }
    // The inspection flag does not change within a composition, so this branch keeps the effect
    // present or absent consistently.
    if (!inspection) {
        // Keyed on context, so a new context disposes the old callback before registering a fresh
        // one.
        DisposableEffect(context) {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            val handler = Handler(Looper.getMainLooper())
            // Callbacks arrive on a binder thread; state updates are posted to the main thread.
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    val hasInternet =
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    // Read the capability on the callback thread, then post only the boolean, so
                    // the Compose state is written on the main thread.
                    handler.post { online.value = hasInternet }
                }

                override fun onLost(network: Network) {
                    // Losing the default network reports offline at once. A later
                    // onCapabilitiesChanged turns it back on.
                    handler.post { online.value = false }
                }
            }
            // Registration counts only when there is a manager and the call did not throw.
            // Otherwise the state keeps its initial isOnline value and is never refreshed.
            val registered =
                cm != null && runCatching { cm.registerDefaultNetworkCallback(callback) }.isSuccess
            onDispose {
                // Unregister only what was registered. The safe call is still needed because cm is
                // nullable even when registered is true.
                if (registered) cm?.unregisterNetworkCallback(callback)
            }
        }
    }
    return online
}

/**
 * Returns true when there is no ConnectivityManager or any lookup throws, but false when there is
 * no active network or it has no capabilities. The early returns are inside an inline lambda, so
 * they leave isOnline itself.
 */
@Suppress("ReturnCount")
private fun isOnline(context: Context): Boolean = runCatching {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
    // No active network is treated as offline, unlike a missing manager, which counts as online.
    val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}.getOrDefault(true)
