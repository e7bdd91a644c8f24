package com.talvevia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.MetaForm
import com.talvevia.app.data.MetaLogic
import com.talvevia.app.data.MetaPageForm

// Accessors for the state holders of the Facebook sheet.
private var MutableState<String>.text: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<MetaPageForm?>.page: MetaPageForm?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<MetaForm?>.form: MetaForm?
    get() = value
    set(value) {
        this.value = value
    }

private fun MutableState<MetaForm?>.select(form: MetaForm) {
    this.form = form
}


@Composable
private fun ConnectedFormRow(form: MetaForm, busy: Boolean, onSync: () -> Unit, onActive: (Boolean) -> Unit, onRemove: () -> Unit) {
    // Each test tag embeds form.id so rows stay distinct when several forms are listed.
    SoftCard(
        modifier = Modifier.fillMaxWidth().testTag("facebook_form_${form.id}"),
        padding = 14.dp,
        color = Palette.surface,
        elevation = 0.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight lets the text take the leftover width, so long names ellipsize instead of
            // squeezing the switch.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(form.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The status line turns red whenever form.lastError is non-null.
                Text(
                    MetaLogic.formLine(form),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (form.lastError != null) Palette.red else Palette.muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The switch holds no state of its own: it shows form.active and hands the new value
            // to onActive, so it only flips once the caller supplies an updated form.
            Switch(form.active, onActive, modifier = Modifier.testTag("facebook_form_active_${form.id}"), colors = blackSwitch())
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Only syncing is blocked while busy, which keeps repeat taps from starting
            // overlapping syncs for this form.
            SoftButton(
                text = "Sync now",
                onClick = onSync,
                enabled = !busy,
                modifier = Modifier.weight(1f).testTag("facebook_sync_${form.id}"),
                leadingIcon = { Icon(Icons.Rounded.Refresh, contentDescription = null) },
            )
            // Disconnect takes no enabled flag, so it stays clickable while busy, even during a
            // sync.
            SoftButton(
                text = "Disconnect",
                onClick = onRemove,
                modifier = Modifier.weight(1f).testTag("facebook_remove_${form.id}"),
                outlined = true,
            )
        }
    }
}
