// The settings pages' cards: profile header, web sign-in, country code, plan and usage, auto call log.
package com.talvevia.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PhoneCallback
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.CallPermission
import com.talvevia.app.data.CallSettings
import com.talvevia.app.data.Me
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The signed-in person and workspace; pending invitations show as a note. */
@Composable
fun ProfileHeader(me: Me, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    SoftCard(modifier.fillMaxWidth().testTag("profile_header"), onClick = onOpen) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(me.user.name, size = 52.dp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(me.user.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(me.user.email, color = Palette.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(me.workspaceLabel, color = Palette.faint, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            RoleBadge(me.access.roleInfo)
        }
        if (me.invitations.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(
                "${me.invitations.size} invitation${if (me.invitations.size == 1) "" else "s"} to join a workspace",
                color = Palette.pickedInk, style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

@Composable
fun WebSignInCard(onClick: () -> Unit, modifier: Modifier = Modifier) {
    SoftCard(modifier.fillMaxWidth().testTag("web_signin"), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(42.dp).clip(CircleShape).background(Palette.picked), contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.QrCodeScanner, null, Modifier.size(21.dp), tint = Palette.pickedInk)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Sign in on a computer", style = MaterialTheme.typography.titleMedium)
                Text("Scan the QR code shown on the TalveVia website", color = Palette.muted, style = MaterialTheme.typography.bodySmall)
            }
            Chevron()
        }
    }
}

/** The code put in front of numbers saved without one, for WhatsApp and calls. */
@Composable
fun CountryCodeCard(code: String, onChange: (String) -> Unit) {
    var text by remember(code) { mutableStateOf(code) }
    SoftCard(Modifier.fillMaxWidth().testTag("country_code_card")) {
        Text("Country code", style = MaterialTheme.typography.titleMedium)
        Text("Added to numbers saved without one, when opening WhatsApp or calling.", color = Palette.muted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))
        SoftField(
            text,
            { v -> text = v.filter { it.isDigit() }.take(4); if (text.isNotEmpty()) onChange(text) },
            "Code, e.g. 91",
            modifier = Modifier.fillMaxWidth().testTag("country_code"),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
    }
}

/** The plan and how much of each limit is used; a reached lead limit is called out. */
@Composable
fun PlanUsageCard(me: Me) {
    val plan = me.plan
    SoftCard(Modifier.fillMaxWidth().testTag("plan_usage")) {
        Text(plan.name, style = MaterialTheme.typography.titleLarge)
        Text(
            (if (plan.price > 0) "${plan.currency} ${"%.0f".format(plan.price)} / ${plan.period}" else "Free") +
                (plan.expiresAt?.let { " · until " + DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH).format(Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault())) } ?: ""),
            color = Palette.muted, style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(14.dp))
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            UsageLine("Leads", me.usage.leads, plan.maxLeads)
            UsageLine("Team members", me.usage.users, plan.maxUsers)
            UsageLine("Google Sheets", me.usage.sheets, plan.maxSheets)
        }
        if (me.leadLimitReached) {
            Spacer(Modifier.height(12.dp))
            Text("Lead limit reached. New leads are paused until you upgrade.", color = Palette.red, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("plan_limit"))
        }
    }
}

@Composable
private fun UsageLine(label: String, used: Int, max: Int?) {
    Row {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(if (max != null) "$used of $max" else "$used", color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
    }
    if (max != null && max > 0) LinearProgressIndicator(
        progress = { (used.toFloat() / max).coerceIn(0f, 1f) },
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp).height(6.dp).clip(CircleShape),
        color = if (used >= max) Palette.red else Palette.black, trackColor = Palette.surface,
    )
}

/**
 * Settings card for the auto call log: an on/off switch and, while on, what it does after a call,
 * then the permissions still missing, each with its own button.
 */
@Composable
fun AutoCallLogCard(
    settings: CallSettings,
    verified: Boolean,
    missing: List<CallPermission>,
    onSave: (CallSettings) -> Unit,
    onPermission: (CallPermission) -> Unit,
) {
    SoftCard(modifier = Modifier.fillMaxWidth().testTag("call_log_card"), padding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(42.dp).clip(CircleShape).background(Palette.picked), contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Rounded.PhoneCallback, null, Modifier.size(21.dp), tint = Palette.pickedInk)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Auto call log", style = MaterialTheme.typography.titleMedium)
                Text("Calls with your leads are logged on their own, with the time you talked.", color = Palette.muted, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(8.dp))
            Switch(settings.enabled, { onSave(settings.copy(enabled = it)) }, Modifier.testTag("call_log_switch"), colors = blackSwitch())
        }
        AnimatedVisibility(visible = settings.enabled, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
            Column(Modifier.padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (missing.isNotEmpty()) Column(
                    Modifier.fillMaxWidth().clip(CardShape).background(Palette.repeatSoft).padding(12.dp).testTag("call_log_missing"),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    missing.forEach { p -> SetupLine(p.title, p.why, "Allow", "call_perm_${p.name.lowercase()}") { onPermission(p) } }
                }
                Toggle("Ask for a note after a lead call", "Once you talked, a card asks how it went.", settings.askAfterLeadCalls, "call_ask") { onSave(settings.copy(askAfterLeadCalls = it)) }
                Toggle("Offer new numbers as leads", "After a call from a number we don't know.", settings.offerNewNumbers, "call_offer_new") { onSave(settings.copy(offerNewNumbers = it)) }
                if (settings.offerNewNumbers) Toggle("Skip my contacts", "Numbers saved in the phone are left alone.", settings.skipContacts, "call_skip_contacts") { onSave(settings.copy(skipContacts = it)) }
                Toggle("Caller ID for leads", "Shows who's calling while it rings.", settings.callerId, "call_caller_id") { onSave(settings.copy(callerId = it)) }
                if (!verified) Text("Only the calls TalveVia Helper reports are logged.", color = Palette.faint, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
