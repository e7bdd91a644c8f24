package com.talvevia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.LeadSource
import com.talvevia.app.data.SourceCatalog
import com.talvevia.app.data.timeAgo

/** The connected-source sheet: its URL and key to copy, the install steps, a test
 *  lead, funnel health, and removal. */
// One source, described: how it delivers, how to connect it, where it went.
@Composable
fun SourceSheetContent(
    s: LeadSource, busy: Boolean,
    onCopy: (String, String) -> Unit,
    onShare: (String) -> Unit,
    onOpen: (String) -> Unit,
    onTest: () -> Unit, onActive: (Boolean) -> Unit, onRemove: () -> Unit,
    onAddAnother: () -> Unit,
) {
    val k = SourceCatalog.of(s.kind)
    // remember has no key, so a pending confirmation survives recomposition even if a different
    // source is passed in while the sheet stays open.
    var confirmRemove by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 24.dp).testTag("source_sheet"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SourceBadge(k, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(s.name, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A null projectName reads "project". The count is singular only at exactly 1, so
                // 0 gives "0 leads" and 2 gives "2 leads".
                Text("→ ${s.projectName ?: "project"} · ${s.leadCount} lead${if (s.leadCount == 1) "" else "s"}",
                    style = MaterialTheme.typography.bodySmall, color = Palette.muted)
            }
        }

        // The off banner and the last-error banner are independent, so both can show at once.
        if (!s.active)
            Banner("Switched off: leads sent now are refused.")
        s.lastError?.let { Banner(it) }

        // A website source gets a shareable form page: its link can be copied,
        // shared or opened. Everything else is a link to paste somewhere.
        if (s.kind == "website" && s.formUrl != null) {
            LinkBox("Form link: share it anywhere", s.formUrl, "source_form_url")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                SoftButton("Copy", { copyFormLink(onCopy, s) }, leadingIcon = { Icon(LucideCopy, contentDescription = null) }, modifier = Modifier.weight(1f))
                // Shares the "source_share" tag with the other branch. Only one branch renders, so
                // the tag stays unique on screen.
                SoftButton("Share", { shareFormLink(onShare, s) }, leadingIcon = { Icon(LucideShare2, contentDescription = null) }, modifier = Modifier.weight(1f).testTag("source_share"))
                SoftButton("Open", { openFormLink(onOpen, s) }, leadingIcon = { Icon(LucideExternalLink, contentDescription = null) }, modifier = Modifier.weight(1f))
            }
        } else {
            LinkBox(if (s.kind == "google_ads") "Webhook URL" else "Link to send leads to", s.url, "source_url")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                SoftButton("Copy link", { copyUrl(onCopy, s) }, leadingIcon = { Icon(LucideCopy, contentDescription = null) }, modifier = Modifier.weight(1f).testTag("source_copy"))
                SoftButton("Share", { shareUrl(onShare, s) }, leadingIcon = { Icon(LucideShare2, contentDescription = null) }, modifier = Modifier.weight(1f).testTag("source_share"))
            }

            // The per-source key, for sources whose tool needs a credential too.
            if (s.kind == "google_ads" && s.key != null) {
                LinkBox("Key", s.key, "source_key")
                SoftButton("Copy key", { copyKey(onCopy, s) }, Modifier.fillMaxWidth(), leadingIcon = { Icon(LucideCopy, contentDescription = null) })
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("How to connect", style = MaterialTheme.typography.titleMedium)
            SourceCatalog.steps(s.kind, s.projectName).forEachIndexed { i, step ->
                Row(verticalAlignment = Alignment.Top) {
                    // Steps are numbered from 1, so index 0 shows "1.".
                    Text("${i + 1}.", color = Palette.faint, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(22.dp))
                    Text(step, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        // Disabled while the source is off, since a test lead would be refused just as the banner
        // says. busy only shows progress and does not disable by itself.
        PrimaryButton("Send a test lead", onTest, Modifier.fillMaxWidth().testTag("source_test"), enabled = s.active, loading = busy, leadingIcon = { Icon(LucideSend, contentDescription = null) })

        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Receiving leads", style = MaterialTheme.typography.titleSmall)
                // A null lastLeadAt means nothing has arrived yet.
                Text(s.lastLeadAt?.let { "Last lead ${timeAgo(it)}" } ?: "No lead yet", style = MaterialTheme.typography.bodySmall, color = Palette.muted)
            }
            // The switch shows s.active and only hands the new value to onActive, so it moves only
            // once the caller passes back an updated source.
            Switch(s.active, onActive, Modifier.testTag("source_active"), colors = blackSwitch())
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            SoftButton("Add another", onAddAnother, Modifier.weight(1f), leadingIcon = { Icon(LucidePlus, contentDescription = null) })
            SoftButton("Disconnect", { confirmRemove = true }, danger = true, modifier = Modifier.weight(1f).testTag("source_remove"))
        }
    }

    // The dialog sits outside the scrolling column, so it overlays the sheet rather than scrolling
    // with it. onRemove runs only from the confirm button, and both buttons and dismissal clear
    // the flag first.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text("Disconnect ${s.name}?") },
            text = { Text("Its receive link stops working; the leads it brought stay in the funnel.") },
            confirmButton = { TextButton(onClick = { confirmRemove = false; onRemove() }, modifier = Modifier.testTag("confirm_source_remove")) { Text("Disconnect") } },
            dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text("Cancel") } },
            shape = cardShape, containerColor = Palette.white,
        )
    }
}
