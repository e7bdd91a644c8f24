package com.talvevia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talvevia.app.data.CapiQuick
import com.talvevia.app.data.CapiStatus
import com.talvevia.app.data.timeAgo

/**
 * Card for sending lead progress to Meta: shows counts and a check button when enabled, otherwise
 * the setup flow chosen by quick?.needs. Every turn-on path sends the recommended events as one
 * comma-joined string.
 */
@Composable
fun CapiSection(
    status: CapiStatus,
    quick: CapiQuick?,
    busy: Boolean,
    onTurnOn: (datasetId: String, datasetName: String?, createDataset: Boolean, events: String, forOthers: Boolean) -> Unit,
    onCheck: () -> Unit,
    onEnabled: (Boolean) -> Unit,
) {
    val tone = Color(0xFF6D4AE0)
    // Whether the setup should also apply to the user's other projects.
    var applyAll by remember { mutableStateOf(true) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(if (status.enabled) Palette.surface else Color(0xFFF1EDFF))
            .padding(16.dp)
            .testTag("capi_section"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (status.enabled) "Lead progress to Meta" else "Get better leads from your ads",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    if (status.enabled) "Sending to " + (status.datasetName ?: status.datasetId)
                    else "Recommended · Conversions API",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (status.enabled) Palette.muted else tone,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The on/off switch appears only once a setup is saved, and it is locked while busy.
            if (status.saved) {
                Switch(
                    checked = status.enabled, onCheckedChange = onEnabled, enabled = !busy,
                    modifier = Modifier.testTag("capi_switch"), colors = blackSwitch(),
                )
            }
        }
        if (!status.enabled) {
            Text(
                "TalveVia tells Meta which leads became customers, so your ads find more people like them. Only Facebook and Instagram form leads; email and phone are hashed.",
                style = MaterialTheme.typography.bodySmall, color = Palette.muted,
            )
        }
        // Event chips: the sent events when active, the recommended ones otherwise.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
        ) {
            val labels = if (status.enabled) status.eventNames() else status.recommendedNames()
            labels.forEach { name ->
                Text(name, style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Palette.white)
                        .padding(horizontal = 10.dp, vertical = 5.dp))
            }
        }
        // Shown whenever an error exists, whether sending is on or off.
        status.lastError?.let { FbBanner(it) }

        if (status.enabled) {
            // Live counts: sent this week, waiting, and the last successful check.
            val week = status.sent
            // Zero pending and a null lastOkAt add nothing, giving e.g. "12 sent this week · 3
            // waiting · checked …" or just "12 sent this week".
            val pend = if (status.pending > 0) " · ${status.pending} waiting" else ""
            val ok = status.lastOkAt?.let { " · checked ${timeAgo(it)}" } ?: ""
            Text("$week sent this week$pend$ok", style = MaterialTheme.typography.bodySmall,
                color = Palette.muted, modifier = Modifier.testTag("capi_counts"))
            SoftButton("Check connection", onClick = onCheck, enabled = !busy,
                modifier = Modifier.fillMaxWidth().testTag("capi_check"))
        } else {
            // A null quick, or any value other than "choice" and "dataset", falls to the plain
            // "Turn on" button.
            when (quick?.needs) {
                "choice" -> {
                    Text("Which dataset (Pixel) should get the events?", style = MaterialTheme.typography.labelLarge)
                    // The smart cast here is sound because a non-null "choice" match means quick
                    // is not null.
                    quick.datasets.forEach { dataset ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Palette.white)
                                .bounceClick(!busy, false) {
                                    onTurnOn(dataset.id, dataset.name, false,
                                        status.recommendedNames().joinToString(","), applyAll)
                                }
                                .padding(horizontal = 14.dp, vertical = 12.dp)
                                .testTag("capi_choose_" + dataset.id),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(dataset.name, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f),
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(dataset.adAccount, style = MaterialTheme.typography.bodySmall, color = Palette.muted,
                                maxLines = 1)
                        }
                    }
                }
                "dataset" -> {
                    Text("No dataset (Pixel) yet. TalveVia can make one called “TalveVia CRM” in your ad account.",
                        style = MaterialTheme.typography.bodySmall)
                    PrimaryButton("Create and turn on",
                        onClick = {
                            onTurnOn("", "TalveVia CRM", true,
                                status.recommendedNames().joinToString(","), applyAll)
                        },
                        loading = busy, modifier = Modifier.fillMaxWidth().testTag("capi_create"))
                }
                else -> PrimaryButton("Turn on",
                    onClick = {
                        onTurnOn(status.datasetId.orEmpty(), status.datasetName, false,
                            status.recommendedNames().joinToString(","), applyAll)
                    },
                    loading = busy, modifier = Modifier.fillMaxWidth().testTag("capi_turn_on"))
            }
        }

        // Offer to apply the setup to the user's other projects (only while CAPI is off).
        if (!status.enabled && status.othersUnset > 0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 1 gives "other project" and 2 gives "other projects".
                Text("Also for my ${status.othersUnset} other project" + (if (status.othersUnset == 1) "" else "s"),
                    style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                Switch(checked = applyAll, onCheckedChange = {
                    applyAll = it
                },
                    modifier = Modifier.testTag("capi_all"), colors = blackSwitch())
            }
        }
    }
}
