package com.talvevia.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.Lead
import com.talvevia.app.data.Project
import com.talvevia.app.data.Validators

@Composable
fun LeadFormSheet(
    title: String,
    confirm: String,
    lead: Lead?,
    project: Project?,
    projects: List<Project>,
    countryCode: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (projectId: Int?, name: String, phone: String, email: String, city: String, status: String?, custom: Map<Int, String>) -> Unit,
) {
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var name by remember { mutableStateOf(lead?.name ?: "") }
    var phone by remember { mutableStateOf(lead?.phone ?: "") }
    var email by remember { mutableStateOf(lead?.email ?: "") }
    var city by remember { mutableStateOf(lead?.city ?: "") }
    var submitted by remember { mutableStateOf(false) }
    // Null when projects is empty; the lead is then saved with a null project id.
    var chosen by remember { mutableStateOf(project ?: projects.firstOrNull()) }
    // A fixed project always wins over the chooser, which is only shown when project is null.
    val effectiveProject = project ?: chosen
    // Keyed on the project id, so switching projects in the chooser resets the starting status to
    // that project's first pipeline key, or null if it has no pipeline.
    var status by remember(effectiveProject?.id) { mutableStateOf(effectiveProject?.pipeline?.firstOrNull()?.key) }
    // Also keyed on the project id: switching projects discards values typed for the previous
    // project's columns and reloads only the lead's saved custom values.
    val custom = remember(effectiveProject?.id) { mutableStateMapOf<Int, String>().apply { lead?.custom?.let { putAll(it) } } }

    // Errors appear only after the first save attempt, so a fresh form opens without red fields.
    val contactError = if (submitted) Validators.leadContact(name, phone, email, isEdit = lead != null) else null
    // On edit, an unchanged phone is not revalidated, so a stored number that would fail
    // Validators.phone does not block saving. On add, an empty phone skips this check and leaves
    // the name-or-phone rule to leadContact.
    val phoneChanged = phone.trim() != (lead?.phone ?: "")
    val phoneError = if (submitted && phoneChanged)
        Validators.phone(phone) else null

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = Palette.white,
        dragHandle = { DragHandle() },
    ) {
        // Scroll the middle so the Save button stays reachable at the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            Row(
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                effectiveProject?.let { ProjectTile(it.name, it.color, 40.dp); androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp)) }
                Column {
                    Text(title, style = MaterialTheme.typography.titleLarge)
                    effectiveProject?.let { Text(it.name, style = MaterialTheme.typography.bodyMedium, color = Palette.muted) }
                }
            }
            // fill = false lets this section shrink to its content, and the weight keeps it from
            // pushing the button off-screen when the content is tall.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Multi-project chooser (Add only).
                if (project == null && projects.size > 1 && lead == null) {
                    SectionLabel("Project")
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        projects.forEach { p ->
                            Pill(p.name, selected = chosen?.id == p.id, onClick = { chosen = p })
                        }
                    }
                }

                SectionLabel("Contact")
                SoftField(name, { name = it }, "Full name", modifier = Modifier.testTag("lead_name"),
                    error = contactError, supporting = { Text("Either name or phone is required.", color = Palette.faint) })
                SoftField(phone, { phone = it }, "Phone number", modifier = Modifier.testTag("lead_phone"),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    supporting = { Text("With country code — e.g. +91 98765 43210", color = Palette.faint) },
                    error = phoneError)
                // The hint falls back to +91 when countryCode is empty.
                val cc = countryCode.ifEmpty { "91" }
                Text("No country code? We assume +$cc for WhatsApp.",
                    style = MaterialTheme.typography.bodySmall, color = Palette.faint,
                    modifier = Modifier.padding(start = 6.dp))
                SoftField(email, { email = it }, "Email", modifier = Modifier.testTag("lead_email"),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    supporting = { Text("Used for follow-up emails when set.", color = Palette.faint) })
                SoftField(city, { city = it }, "City", modifier = Modifier.testTag("lead_city"),
                    supporting = { Text("Optional — helps with follow-ups.", color = Palette.faint) })

                // Starting pipeline status (Add only).
                if (lead == null && effectiveProject != null && effectiveProject.pipeline.size > 1) {
                    SectionLabel("Starting status")
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        effectiveProject.pipeline.forEach { s ->
                            Pill(s.label, selected = status == s.key, onClick = { status = s.key })
                        }
                    }
                }

                if (effectiveProject != null && effectiveProject.columns.isNotEmpty()) {
                    SectionLabel("Details")
                    effectiveProject.columns.forEach { col ->
                        CustomFieldInput(col, custom[col.id] ?: "") { custom[col.id] = it }
                    }
                    // Required custom fields are enforced only when adding, matching the missing
                    // check in the save handler.
                    if (submitted && lead == null) {
                        missingRequired(effectiveProject.columns, custom)?.let {
                            Text(it, color = Palette.red, style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(start = 6.dp).testTag("custom_error"))
                        }
                    }
                }

                androidx.compose.foundation.layout.Spacer(Modifier.height(4.dp))
            }
            Box(Modifier.padding(16.dp)) {
                PrimaryButton(
                    confirm,
                    onClick = {
                        submitted = true
                        val phoneOk = !(phoneChanged && Validators.phone(phone) != null)
                        val missing = lead == null && effectiveProject != null && missingRequired(effectiveProject.columns, custom) != null
                        if (Validators.leadContact(name, phone, email, isEdit = lead != null) == null && phoneOk && !missing) {
                            // Text fields are trimmed before saving. toMap hands the caller a
                            // snapshot, not the live state map.
                            onSave(
                                effectiveProject?.id,
                                name.trim(),
                                phone.trim(),
                                email.trim(),
                                city.trim(),
                                status,
                                custom.toMap(),
                            )
                        }
                    },
                    loading = busy,
                    modifier = Modifier.fillMaxWidth().testTag("lead_save"),
                )
            }
        }
    }
}
