/*
 * Renders the input control for one custom column based on its type. It shows a multi-line field,
 * a read-only date with a picker, a row of toggle pills, or a single-line field with a keyboard
 * that suits the type. Each edit goes out through onChange as the whole new string, so the caller
 * holds the value and passes it back in. splitChoices and toggleChoice parse and rebuild the
 * multiselect string. missingRequired checks a map of values keyed by column id.
 */
package com.talvevia.app.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.CustomColumn
import java.util.Calendar

/**
 * Input for one custom column:
 *   • "select" / "multiselect" / "checkbox" render as TOGGLE/PILL BUTTONS, NOT dropdowns
 *     (multiselect = many active at once; select = at most one).
 *   • checkbox = options [Yes, No]; clicking Yes/No toggles (click the active one to clear).
 *   • date shows the value (YYYY-MM-DD) with a calendar icon that opens the picker;
 *     clear (×) empties the input.
 *
 * Values are persisted as a single string: multiselect = comma-list in option order, select /
 * checkbox = 0/1 option, date/textarea/text/… = free text.
 */
@Composable
fun CustomFieldInput(col: CustomColumn, value: String, onChange: (String) -> Unit) {
    Column {
        Text(
            text = buildAnnotatedString {
                append(col.label)
                // The asterisk is the only visual sign that a column is required; the check itself
                // is done by missingRequired.
                if (col.required) { withStyle(SpanStyle(color = Palette.red)) { append(" *") } }
            },
            style = MaterialTheme.typography.labelMedium,
            color = Palette.muted,
            modifier = Modifier.padding(start = 6.dp, bottom = 4.dp)
        )
        // The tag is built from the column id so UI tests can find each column's control. It goes
        // on the field, or on the pill row for choice types.
        val tag = Modifier.testTag("custom_${col.id}")
        // ifBlank also treats a whitespace-only placeholder as missing and falls back to the
        // label.
        val hint = col.placeholder.ifBlank { col.label }

        when (col.type) {
            "textarea" -> SoftField(value, onChange, hint, tag)

            "date" -> {
                val ctx = LocalContext.current
                fun openPicker() {
                    val cal = Calendar.getInstance()
                    // Only an exact four-two-two digit value preloads the picker. An empty or
                    // malformed value leaves the calendar at the current day.
                    val m = Regex("(\\d{4})-(\\d{2})-(\\d{2})").matchEntire(value)
                    if (m != null) {
                        val (y, mo, d) = m.destructured
                        // Calendar months are zero-based, so a stored month of 03 is set as index
                        // 2.
                        cal.set(y.toInt(), mo.toInt() - 1, d.toInt())
                    }
                    // The picker reports a zero-based month. Adding one and zero-padding writes
                    // the value back in the same pattern the regex above accepts.
                    DatePickerDialog(ctx, { _, y, m2, d -> onChange("%04d-%02d-%02d".format(y, m2 + 1, d)) },
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
                }
                // The change callback does nothing, so typing never alters the value. Only the
                // picker and the clear button call onChange.
                SoftField(
                    value,
                    { /* read-only: edit via the calendar icon or clear */ },
                    "Tap the calendar to pick a date",
                    tag,
                    trailing = {
                        IconButton(onClick = { openPicker() }) {
                            Icon(Icons.Filled.DateRange, contentDescription = "Pick a date", tint = Palette.cat)
                        }
                    },
                    clearAction = if (value.isNotBlank()) ({
                        IconButton(onClick = { onChange("") }) {
                            Icon(Icons.Filled.Close, contentDescription = "Clear")
                        }
                    }) else null
                )
            }

            "select", "multiselect", "checkbox" -> {
                // Checkbox stores the word Yes or No, or an empty string when neither is chosen.
                val opts = if (col.type == "checkbox") listOf("Yes", "No") else col.options
                // For select and checkbox the whole value is the single active choice, so an empty
                // value lights no real option.
                val active = if (col.type == "multiselect") splitChoices(value) else listOf(value)
                // For single choice, tapping the active pill clears the value and tapping another
                // pill replaces it.
                fun toggle(o: String) {
                    val next = if (col.type == "multiselect") toggleChoice(col, value, o)
                    else if (value == o) "" else o
                    onChange(next)
                }
                Row(
                    modifier = tag.horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    opts.forEach { o -> Pill(o, active.contains(o), { toggle(o) }) }
                    // Preserve a previous single-select value that isn't in the options list.
                    if (col.type == "select" && value.isNotBlank() && !opts.contains(value)) {
                        // The out-of-list value is shown as active but does nothing when tapped.
                        // It stays until the user picks a listed option, which replaces it.
                        Pill("$value (old)", true, {})
                    }
                }
            }

            else -> {
                // Only the keyboard layout changes here; the typed text is not validated.
                val kb = when (col.type) {
                    "number" -> KeyboardType.Decimal
                    "url" -> KeyboardType.Uri
                    "email" -> KeyboardType.Email
                    "phone" -> KeyboardType.Phone
                    else -> KeyboardType.Text
                }
                SoftField(value, onChange, hint, tag, keyboardOptions = KeyboardOptions(keyboardType = kb))
            }
        }

        if (col.help.isNotBlank()) {
            Text(col.help, style = MaterialTheme.typography.bodySmall, color = Palette.faint,
                modifier = Modifier.padding(start = 6.dp, top = 4.dp))
        }
    }
}

/**
 * Splits on commas, trims each part and drops empty ones. For example, "a, ,b" gives [a, b] and an
 * empty string gives an empty list.
 */
fun splitChoices(v: String): List<String> = v.split(',').map { it.trim() }.filter { it.isNotEmpty() }

/** Toggle one option in a multiselect value; returns the canonical comma-joined value (option order). */
fun toggleChoice(col: CustomColumn, value: String, option: String): String {
    val set = splitChoices(value).toMutableSet()
    // add returns false when the option is already present, and that case removes it, so one call
    // flips the option.
    if (!set.add(option)) set.remove(option)
    // The result is rebuilt in the column's option order, and stored entries that are not current
    // options are dropped. With options [Red, Green, Blue] and value "Blue", toggling Red gives
    // "Red, Blue".
    return col.options.filter { it in set }.joinToString(", ")
}

/** Message for the first required-but-empty field, else null. */
fun missingRequired(cols: List<CustomColumn>, values: Map<Int, String>): String? =
    cols.firstOrNull { it.required && values[it.id].isNullOrBlank() }?.let { "${it.label} is required" }
