package com.talvevia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.PhoneUtils
import com.talvevia.app.data.Reminder
import com.talvevia.app.data.SalesLogic
import com.talvevia.app.data.TodayData
import com.talvevia.app.data.WaitingLead
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Today for a backend answer without a plan: new leads to call now, overdue and today's follow-ups. */
@Composable
fun LegacyTodayTab(vm: AppViewModel) {
    val t = vm.today ?: return
    val context = LocalContext.current
    val dateLabel = remember { LocalDateTime.now().format(DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.ENGLISH)) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("today_tab"),
        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { TodayTitle(dateLabel) }
        item { TodayStatsItem(t) }
        if (t.callNow.isNotEmpty()) {
            item { CallNowLabel(t) }
            items(t.callNow, key = { "c${it.lead.id}" }) { LegacyTodayWaitingLeadItem(it, vm, context) }
        }
        if (t.overdue.isNotEmpty()) {
            item { OverdueSectionLabel(t) }
            items(t.overdue, key = { "o${it.id}" }) { LegacyTodayFlaggedFollowUpItem(it, vm) }
        }
        if (t.today.isNotEmpty()) {
            item { LaterTodayLabel(t) }
            items(t.today, key = { "t${it.id}" }) { LegacyTodayFollowUpItem(it, vm) }
        }
        if (t.olderUncontacted > 0) item { OlderUncontactedNote(t) }
        item { AllRemindersButton(t, vm) }
    }
}

/** Calls made and connected today, and follow-ups due. */
@Composable
fun TodayStats(t: TodayData) {
    SoftCard(Modifier.fillMaxWidth().testTag("today_stats"), padding = 14.dp) {
        Row {
            listOf("Calls today" to t.callsToday, "Connected" to t.connectedToday, "Follow-ups" to t.followUps).forEach { (label, n) ->
                Column(Modifier.weight(1f)) {
                    Text("$n", style = MaterialTheme.typography.titleLarge)
                    Text(label, color = Palette.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** A new lead still waiting for its first response, with how long it waited against the SLA. */
@Composable
fun WaitingLeadCard(
    wl: WaitingLead,
    slaMinutes: Int?,
    countryCode: String,
    onFirstResponse: () -> Unit,
    onMessage: () -> Unit,
    onBid: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val lead = wl.lead
    val late = SalesLogic.urgency(wl.waitingSeconds, slaMinutes) == SalesLogic.Urgency.Late
    SoftCard(modifier.fillMaxWidth().testTag("waiting_${lead.id}"), onClick = onMessage, padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(lead.name, size = 34.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(lead.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    listOfNotNull("Waiting ${SalesLogic.waitingLabel(wl.waitingSeconds)}", lead.projectName).joinToString(" · "),
                    color = if (late) Palette.red else Palette.muted, style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PrimaryButton("Log response", onClick = onFirstResponse, modifier = Modifier.weight(1f).testTag("waiting_respond_${lead.id}"))
            // WhatsApp needs a number it can reach.
            if (lead.phone?.let { PhoneUtils.whatsappUrl(it, countryCode, "") } != null) {
                SoftButton("WhatsApp", onClick = onBid, modifier = Modifier.weight(1f).testTag("waiting_whatsapp_${lead.id}"))
            }
        }
    }
}

/** A follow-up reminder; [flagged] marks it overdue. */
@Composable
fun FollowUpRow(reminder: Reminder, flagged: Boolean, vm: AppViewModel, modifier: Modifier = Modifier) {
    SoftCard(modifier.fillMaxWidth().testTag("followup_${reminder.id}"), onClick = remember(vm, reminder) { ReminderOpenAction(vm, reminder) }, padding = 14.dp) {
        ReminderSoftCard(reminder, vm, flagged)
    }
}
