package com.talvevia.app.ui

// Smaller shared pieces: titles, rows, badges, avatars, placeholders and the app's icons.

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevia.app.R
import com.talvevia.app.data.AiStatus
import com.talvevia.app.data.CallOutcome
import com.talvevia.app.data.Role
import com.talvevia.app.data.User

val LucideCopy = Icons.Rounded.ContentCopy
val LucideShare2 = Icons.Rounded.Share
val LucideExternalLink = Icons.AutoMirrored.Rounded.OpenInNew
val LucideSend = Icons.AutoMirrored.Rounded.Send
val LucidePlus = Icons.Rounded.Add

fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier = bounceClick(haptic = false, onClick = onClick)

@Composable
fun Back() = Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back", tint = Palette.Ink)

@Composable
fun CallIcon(size: Dp) = Icon(Icons.Rounded.Call, null, Modifier.size(size))

@Composable
fun WhatsAppIcon(size: Dp) = Image(painterResource(R.drawable.ic_whatsapp), null, Modifier.size(size))

@Composable
fun GlyphTrash(size: Dp) = Icon(Icons.Rounded.DeleteOutline, "Delete", Modifier.size(size), tint = Palette.Faint)

@Composable
fun LogoMark(size: Dp, modifier: Modifier = Modifier) =
    Image(painterResource(R.drawable.ic_logo), null, modifier.size(size))

@Composable
fun SectionLabel(title: String, modifier: Modifier = Modifier) {
    Text(
        title,
        modifier.padding(horizontal = 4.dp, vertical = 2.dp),
        color = Palette.Muted,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
    )
}

/** A screen heading with an optional line under it and actions on the right. */
@Composable
fun ScreenTitle(title: String, subtitle: String? = null, actions: (@Composable () -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = Palette.Black)
            if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = Palette.Muted)
        }
        actions?.invoke()
    }
}

@Composable
fun RoundIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    dark: Boolean = false,
    size: Dp = 44.dp,
) {
    Box(
        modifier.size(size).clip(CircleShape).background(if (dark) Palette.Black else Palette.Surface).bounceClick(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, Modifier.size(size * 0.45f), tint = if (dark) Palette.White else Palette.Ink)
    }
}

/** The colour of a settings row's icon tile, from StatusPalette. */
enum class Tile {
    Grey, Red, Blue, Green, Orange, Teal, Purple;

    val colors: Pair<Color, Color> get() = StatusPalette.colors(name.lowercase())
}

@Composable
fun SettingsGroup(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    SoftCard(modifier.fillMaxWidth(), padding = 4.dp, content = content)

@Composable
fun RowDivider() = HorizontalDivider(Modifier.padding(start = 62.dp), color = Palette.Line)

@Composable
fun SettingsRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
    danger: Boolean = false,
    keyTag: String? = null,
    tile: Tile = Tile.Grey,
    trailing: (@Composable () -> Unit)? = { Chevron() },
) {
    val (soft, solid) = if (danger) Tile.Red.colors else tile.colors
    Row(
        Modifier.fillMaxWidth().clip(buttonShape).bounceClick(onClick = onClick)
            .then(if (keyTag != null) Modifier.testTag(keyTag) else Modifier)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(36.dp).clip(RoundedCornerShape(11.dp)).background(soft), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(20.dp), tint = solid)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold, color = if (danger) Palette.Red else Palette.Ink)
            if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.bodySmall, color = Palette.Muted)
        }
        trailing?.invoke()
    }
}

/** A right chevron, or one that turns down when [expanded]. */
@Composable
fun Chevron(expanded: Boolean = false, tint: Color = Palette.Faint, size: Dp = 20.dp) {
    val turn by animateFloatAsState(if (expanded) 90f else 0f, label = "chevron")
    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, Modifier.size(size).rotate(turn), tint = tint)
}

@Composable
fun StatusDot(color: Color) = Box(Modifier.size(8.dp).clip(CircleShape).background(color))

/** Initials on a colour picked from the name; [glow] rings it. */
@Composable
fun Avatar(name: String, size: Dp = 40.dp, glow: Boolean = false) {
    val keys = listOf("blue", "green", "purple", "orange", "teal", "pink", "indigo")
    val (soft, solid) = StatusPalette.colors(keys[Math.floorMod(name.hashCode(), keys.size)])
    val initials = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1).uppercase() }
    Box(
        Modifier.size(size)
            .then(if (glow) Modifier.border(2.dp, solid, CircleShape).padding(3.dp) else Modifier)
            .clip(CircleShape).background(soft),
        contentAlignment = Alignment.Center,
    ) {
        Text(initials.ifEmpty { "?" }, color = solid, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.38f).sp)
    }
}

/** A project's letter on its colour ([color] is a StatusPalette key). */
@Composable
fun ProjectTile(name: String, color: String, size: Dp = 40.dp) {
    val (soft, solid) = StatusPalette.colors(color)
    Box(Modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(soft), contentAlignment = Alignment.Center) {
        Text(name.trim().take(1).uppercase(), color = solid, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.42f).sp)
    }
}

@Composable
fun EmptyState(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    Column(
        modifier.fillMaxWidth().padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = Palette.Ink, textAlign = TextAlign.Center)
        Text(body, style = MaterialTheme.typography.bodyMedium, color = Palette.Muted, textAlign = TextAlign.Center)
        content?.invoke(this)
    }
}

@Composable
fun LabeledValue(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, Modifier.weight(1f), color = Palette.Muted, style = MaterialTheme.typography.bodyMedium)
        Text(value, color = Palette.Ink, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun InfoRow(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.Info, null, Modifier.size(18.dp), tint = Palette.Faint)
        Spacer(Modifier.width(8.dp))
        Text(text, color = Palette.Muted, style = MaterialTheme.typography.bodySmall)
    }
}

/** A grey shimmering block standing in for content that is loading. */
@Composable
fun Placeholder(modifier: Modifier = Modifier) = Box(modifier.clip(cardShape).shimmer())

@Composable
fun SkeletonCard() = Placeholder(Modifier.fillMaxWidth().height(76.dp))

@Composable
fun LoadingBar(loading: Boolean) {
    AnimatedVisibility(loading) {
        LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp), color = Palette.Black, trackColor = Palette.Surface)
    }
}

/** A labelled block: the title, an optional count or summary beside it, then the content. */
@Composable
fun Section(title: String, count: String? = null, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionLabel(title)
            if (count != null) Text(count, color = Palette.Faint, style = MaterialTheme.typography.labelMedium)
        }
        content()
    }
}

@Composable
fun DragHandle() = Box(Modifier.padding(vertical = 10.dp).size(36.dp, 4.dp).clip(CircleShape).background(Palette.Line))

/** The round check that takes an avatar's place while selecting. */
@Composable
fun SelectCircle(selected: Boolean, size: Dp = 44.dp) {
    Box(
        Modifier.size(size).clip(CircleShape)
            .background(if (selected) Palette.Black else Palette.White)
            .border(1.5.dp, if (selected) Palette.Black else Palette.Line, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) Icon(Icons.Rounded.Check, "Selected", Modifier.size(size * 0.45f), tint = Palette.White)
    }
}

@Composable
fun MemberPill(member: User, selected: Boolean, onClick: () -> Unit) = Pill(member.name, selected, onClick)

@Composable
fun RoleBadge(role: Role) = StatusChip(role.label, if (role == Role.Owner || role == Role.Admin) "purple" else "grey")

@Composable
fun OutcomeBadge(outcome: CallOutcome, modifier: Modifier = Modifier) {
    val color = when (outcome) {
        CallOutcome.Connected, CallOutcome.WhatsApp -> "green"
        CallOutcome.NoAnswer, CallOutcome.Busy -> "orange"
        else -> "red"
    }
    Box(modifier) { StatusChip(outcome.label, color) }
}

/** The floating assistant button: opens the chat, or hands up why the assistant is off. */
@Composable
fun AskAiButton(
    ai: AiStatus?,
    onClick: () -> Unit,
    onResult: (String) -> Unit,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
) {
    AnimatedVisibility(visible && ai?.showButton == true, modifier, enter = scaleIn() + fadeIn(), exit = scaleOut() + fadeOut()) {
        Row(
            Modifier.shadow(8.dp, CircleShape).clip(CircleShape).background(Palette.Black)
                .bounceClick { if (ai?.enabled == true) onClick() else ai?.disabledMessage?.let(onResult) }
                .padding(horizontal = 18.dp, vertical = 14.dp).testTag("ask_ai"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.AutoAwesome, null, Modifier.size(18.dp), tint = Palette.White)
            Spacer(Modifier.width(8.dp))
            Text("Ask AI", color = Palette.White, style = MaterialTheme.typography.labelLarge)
        }
    }
}
