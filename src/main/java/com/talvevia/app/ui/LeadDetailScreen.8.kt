package com.talvevia.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.formatDateTime
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

@Composable
private fun ReminderDialog(onDismiss: () -> Unit, onSave: (Long, String) -> Unit) {
    // Chosen dates and times are wall-clock values in this zone. The same zone converts them for
    // saving and for display, so both agree.
    val zone = ZoneId.systemDefault()
    val reminderText = remember { mutableStateOf("") }
    val reminderAt = remember { mutableStateOf<LocalDateTime?>(null) }
    val reminderPreset = remember { mutableStateOf<Int?>(null) }
    val pickDate = remember { mutableStateOf(false) }
    // While non-null, this date keeps the time dialog open. Confirming or cancelling that dialog
    // resets it to null.
    val pickedDate = remember { mutableStateOf<LocalDate?>(null) }

    // Save is enabled only when the chosen moment is strictly after the current time, checked when
    // the button is composed. The callback receives epoch seconds in the system zone and the
    // trimmed text, which may be empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val time = reminderAt.value
            val enabled = time != null && time.atZone(zone).toEpochSecond() > Instant.now().epochSecond
            PrimaryButton(
                "Save",
                onClick = { reminderAt.value?.let { onSave(it.atZone(zone).toEpochSecond(), reminderText.value.trim()) } },
                enabled = enabled,
            )
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
            ) { Text("Cancel") }
        },
        title = { Text("Set a reminder", style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SoftField(
                    value = reminderText.value,
                    onValueChange = { reminderText.value = it },
                    label = "What should we remind you? (optional)",
                )
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each pill stores its own key so only the tapped one shows as selected.
                    // Confirming a custom time resets the key to null, which clears all pills.
                    Pill("In 1 hour", selected = reminderPreset.value == 1, onClick = {
                        reminderPreset.value = 1; reminderAt.value = inHours(1)
                    })
                    Pill("In 3 hours", selected = reminderPreset.value == 3, onClick = {
                        reminderPreset.value = 3; reminderAt.value = inHours(3)
                    })
                    Pill("Tomorrow 10 AM", selected = reminderPreset.value == 24, onClick = {
                        reminderPreset.value = 24; reminderAt.value = tomorrow(10)
                    })
                }
                SoftButton("Pick date & time", onClick = { pickDate.value = true }, modifier = Modifier.fillMaxWidth())
                reminderAt.value?.let {
                    Text(
                        "Reminder: ${formatDateTime(it.atZone(zone).toEpochSecond())}",
                        color = Palette.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
        shape = cardShape,
        containerColor = Palette.white,
    )

    // Step 1: pick a date.
    if (pickDate.value) {
        val dateState = rememberDatePickerState(
            initialSelectedDateMillis = System.currentTimeMillis(),
        )
        // The picker reports the chosen day as UTC midnight, so it is converted back through UTC
        // rather than the local zone. Converting through a zone west of UTC would land on the
        // previous day. The converted date is stored in pickedDate, which opens the time step.
        DatePickerDialog(
            onDismissRequest = { pickDate.value = false },
            confirmButton = {
                PrimaryButton("OK", onClick = {
                    val ms = dateState.selectedDateMillis
                    if (ms != null) pickedDate.value = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
                    pickDate.value = false
                })
            },
            dismissButton = {
                TextButton(
                    onClick = { pickDate.value = false },
                ) { Text("Cancel") }
            },
        ) {
            DatePicker(
                state = dateState,
                colors = DatePickerDefaults.colors(
                    selectedDayContentColor = Palette.white,
                    selectedDayContainerColor = Palette.black,
                    todayContentColor = Palette.black,
                    todayDateBorderColor = Palette.black,
                ),
            )
        }
    }

    // Step 2: pick a time for the chosen date.
    pickedDate.value?.let { d ->
        val timeState = rememberTimePickerState(initialHour = (LocalTime.now().hour + 1) % 24, initialMinute = 0, is24Hour = false)
        // The initial hour is the next full hour and wraps past midnight: at 23:40 it starts at 0.
        // Paired with today's date, that moment is already past, so Save stays disabled.
        AlertDialog(
            onDismissRequest = { pickedDate.value = null },
            confirmButton = {
                PrimaryButton("OK", onClick = {
                    reminderAt.value = d.atTime(timeState.hour, timeState.minute)
                    reminderPreset.value = null
                    pickedDate.value = null
                })
            },
            dismissButton = {
                TextButton(
                    onClick = { pickedDate.value = null },
                ) { Text("Cancel") }
            },
            title = { Text("Pick a time", style = MaterialTheme.typography.titleMedium) },
            text = { TimePicker(state = timeState) },
            shape = cardShape,
            containerColor = Palette.white,
        )
    }
}
