/*
 * Builds the app's shared buttons, cards, text fields and chips, with one focus-handover mechanism
 * running through them. Both buttons share a 54dp minimum height, buttonShape and a press effect
 * driven by a remembered interaction source. Each SoftField writes its label and the current
 * FocusManager into the InputFocus singleton whenever it gains focus. InputFocus.detachAll and
 * then markForRestore let a later SoftField with the same label take the keyboard back when it
 * first composes, so the two calls must happen in that order. AppTextField wraps SoftField, and
 * the chips take a StatusPalette key and resolve it to a soft and a solid colour.
 */
package com.talvevia.app.ui

// The shared design pieces: buttons, fields, cards and pills the screens are built from.

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The main action button is white on black and fades its fill to 30% black when disabled. What it
 * shows inside, in either loading state, comes from PrimaryButtonContent.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    leadingIcon: (@Composable () -> Unit)? = null,
) {
    // One remembered source feeds both the Button's press events and pressScale, so both see the
    // same presses across recompositions.
    val source = remember { MutableInteractionSource() }
    // A loading button ignores taps but keeps its dark fill, so the spinner stays visible.
    Button(
        onClick = { if (!loading) onClick() },
        modifier = modifier.heightIn(min = 54.dp).pressScale(source),
        enabled = enabled,
        shape = buttonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Palette.Black, contentColor = Palette.White,
            disabledContainerColor = Palette.Black.copy(alpha = 0.3f), disabledContentColor = Palette.White,
        ),
        contentPadding = PaddingValues(horizontal = 18.dp),
        interactionSource = source,
        content = PrimaryButtonContent(loading, leadingIcon, text),
    )
}

/** The quiet button: grey fill, or white with a border when [outlined]; red text when [danger]. */
@Composable
fun SoftButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
    outlined: Boolean = false,
    leadingIcon: (@Composable () -> Unit)? = null,
) {
    val source = remember { MutableInteractionSource() }
    // Only the content colour depends on danger. A disabled button always gets the Surface fill
    // and Faint text, whatever danger or outlined say, and an outlined one still keeps its 1dp
    // Line border.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 54.dp).pressScale(source),
        enabled = enabled,
        shape = buttonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (outlined) Palette.White else Palette.Surface,
            contentColor = if (danger) Palette.Red else Palette.Ink,
            disabledContainerColor = Palette.Surface, disabledContentColor = Palette.Faint,
        ),
        border = if (outlined) BorderStroke(1.dp, Palette.Line) else null,
        contentPadding = PaddingValues(horizontal = 16.dp),
        interactionSource = source,
        content = SoftButtonContent(leadingIcon, text),
    )
}

/** A white rounded card with a soft shadow; tappable when [onClick] is set. */
@Composable
fun SoftCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    padding: Dp = 16.dp,
    color: Color = Palette.White,
    elevation: Dp = 2.dp,
    radius: Dp = 20.dp,
    contentSpacing: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same shape goes to shadow and clip, so the shadow's corners match the clipped card at
    // any radius.
    val shape = RoundedCornerShape(radius)
    // Order matters here. The shadow comes before clip so it is not cut away, clip comes before
    // background so the fill is rounded, and the click modifier comes before padding so it covers
    // the padded area too.
    Column(
        modifier
            .shadow(elevation, shape, ambientColor = Color(0x14000000), spotColor = Color(0x1F000000))
            .clip(shape)
            .background(color)
            .then(if (onClick != null) Modifier.bounceClick(onClick = onClick) else Modifier)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(contentSpacing),
        content = content,
    )
}

/**
 * The SoftField that holds the keyboard: [detachAll] lets go of it before the screen changes, and
 * after [markForRestore] the same field takes it back when it is shown again.
 */
object InputFocus {
    /**
     * This is the FocusManager of whichever SoftField last gained focus. It stays null until a
     * field is focused, and until then detachAll clears nothing.
     */
    internal var manager: FocusManager? = null
    /**
     * This is the label of the field holding focus. It is cleared only by that same field losing
     * focus.
     */
    internal var focused: String? = null
    /**
     * This is the label a SoftField should refocus on entering composition. The matching field
     * sets it back to null when it consumes it.
     */
    internal var restore: String? = null
    /**
     * This is the snapshot detachAll takes, kept until markForRestore copies it into restore.
     */
    private var held: String? = null

    fun detachAll() {
        // Focus is copied before clearing because the field that loses focus sets focused back to
        // null in its onFocusChanged.
        held = focused
        // With force = true, focus is cleared even from a component that would otherwise keep it.
        manager?.clearFocus(force = true)
    }

    fun markForRestore() {
        // held is not reset here, so calling this again re-arms the same label. If detachAll ran
        // while nothing was focused, held is null and no field is restored.
        restore = held
    }
}

/** A filled text field without underline; [error] replaces the supporting line in red. */
@Composable
fun SoftField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String = "",
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    clearAction: (@Composable () -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    error: String? = null,
    supporting: (@Composable () -> Unit)? = null,
) {
    // The requester is attached to this TextField so the restore below can focus it from code.
    val requester = remember { FocusRequester() }
    // This is captured during composition so it can be stored in InputFocus when the field gains
    // focus, letting detachAll clear focus from outside composition.
    val focusManager = LocalFocusManager.current
    // Keyed on Unit, this runs once each time the field enters composition and not on
    // recompositions, so a restore happens only when the field is shown again.
    LaunchedEffect(Unit) {
        // Fields are matched only by label, so two SoftFields sharing a label cannot be told
        // apart; whichever runs its effect first takes focus.
        if (InputFocus.restore == label) {
            // Clearing restore before requesting focus makes it fire once, so another field with
            // the same label composed later does not also grab focus.
            InputFocus.restore = null
            requester.requestFocus()
        }
    }
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().focusRequester(requester).onFocusChanged {
            // Moving from "Email" to "Password" can report Password's gain before Email's loss.
            // The equality check stops Email's loss from wiping focused, which by then reads
            // "Password".
            if (it.isFocused) {
                InputFocus.focused = label
                InputFocus.manager = focusManager
            } else if (InputFocus.focused == label) InputFocus.focused = null
        },
        label = if (label.isEmpty()) null else ({ Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) }),
        leadingIcon = leadingIcon,
        trailingIcon = if (trailing == null && clearAction == null) null else ({
            // The clear action sits before the trailing content. When both are null the slot
            // itself is null, so no empty trailing area is reserved.
            Row(verticalAlignment = Alignment.CenterVertically) {
                clearAction?.invoke()
                trailing?.invoke()
            }
        }),
        supportingText = error?.let { { Text(it) } } ?: supporting,
        isError = error != null,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        shape = buttonShape,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Palette.Surface, unfocusedContainerColor = Palette.Surface,
            disabledContainerColor = Palette.Surface, errorContainerColor = Palette.Surface,
            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent, errorIndicatorColor = Color.Transparent,
            focusedLabelColor = Palette.Muted, unfocusedLabelColor = Palette.Faint,
            focusedLeadingIconColor = Palette.Muted, unfocusedLeadingIconColor = Palette.Faint,
            cursorColor = Palette.Black,
        ),
    )
}

/** The sign-in form's field: a SoftField set up from a keyboard type and IME action. */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    label: String = "",
    keyboardType: androidx.compose.ui.text.input.KeyboardType = androidx.compose.ui.text.input.KeyboardType.Text,
    imeAction: androidx.compose.ui.text.input.ImeAction = androidx.compose.ui.text.input.ImeAction.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailing: (@Composable () -> Unit)? = null,
) = SoftField(
    value, onValueChange, label, modifier,
    trailing = trailing,
    keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
    keyboardActions = keyboardActions,
    visualTransformation = visualTransformation,
    error = error,
)

/** A round choice chip: black when [selected]. */
@Composable
fun Pill(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Padding comes last, inside the click modifier, so the tap area covers the whole padded pill.
    // Unselected pills use the Surface fill with Ink text.
    Text(
        label,
        modifier
            .clip(CircleShape)
            .background(if (selected) Palette.Black else Palette.Surface)
            .bounceClick(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) Palette.White else Palette.Ink,
        style = MaterialTheme.typography.labelLarge,
        maxLines = 1,
    )
}

/** A pipeline stage chip in its status colour ([color] is a StatusPalette key), with a count. */
@Composable
fun StagePill(
    label: String,
    count: Int?,
    color: String = "grey",
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // colors returns a pair split into its soft and solid colours. Selected uses a solid fill with
    // white text; unselected uses a soft fill with solid text.
    val (soft, solid) = StatusPalette.colors(color)
    // A count of 12 with label "Won" shows "Won · 12". A null count shows the bare label, while 0
    // still shows "· 0".
    Text(
        label + (count?.let { " · $it" } ?: ""),
        modifier
            .clip(CircleShape)
            .background(if (selected) solid else soft)
            .bounceClick(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) Palette.White else solid,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

/** A small label in the status colour [color] (a StatusPalette key). */
@Composable
fun StatusChip(label: String, color: String) {
    // Unlike StagePill, this chip always uses the soft fill and solid text, has no click handler,
    // and uses tighter 10/3dp padding with labelMedium.
    val (soft, solid) = StatusPalette.colors(color)
    Text(
        label,
        Modifier.clip(CircleShape).background(soft).padding(horizontal = 10.dp, vertical = 3.dp),
        color = solid,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}
