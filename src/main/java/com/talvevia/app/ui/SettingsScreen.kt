// The Settings tab: the overview list and its pages (account, calls, reminders, WhatsApp, plan), with their cards.
package com.talvevia.app.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.PhoneCallback
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.talvevia.app.AppViewModel
import com.talvevia.app.calls.AutoCallLogSettings
import com.talvevia.app.data.Industry
import com.talvevia.app.data.Invitation
import com.talvevia.app.data.Me
import com.talvevia.app.data.Role
import com.talvevia.app.data.TeamLogic
import com.talvevia.app.linkGoogle
import com.talvevia.app.reminders.ReminderSettingsSection
import com.talvevia.app.whatsapp.WhatsAppBubbleSettings
import com.talvevia.app.whatsapp.chatBubbleAvailable

@Composable
fun SettingsTab(vm: AppViewModel, onShowReminders: (() -> Unit)? = null) {
    val me = vm.me ?: return
    val context = LocalContext.current
    val access = vm.access
    var page by rememberSaveable { mutableStateOf(SettingsPage.Main) }
    val open: (SettingsPage) -> Unit = { page = it }
    var dialog by remember { mutableStateOf<String?>(null) }
    BackHandler(page != SettingsPage.Main) { page = SettingsPage.Main }
    LaunchedEffect(Unit) { if (vm.industries == null) vm.loadIndustries() }
    val industryLabel = vm.industries?.firstOrNull { it.key == me.industry }?.name ?: me.industry
    LazyColumn(
        Modifier.fillMaxSize().testTag("settings_${page.name.lowercase()}"),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            if (page == SettingsPage.Main) ScreenTitle(page.title, me.workspaceLabel)
            else Row(verticalAlignment = Alignment.CenterVertically) {
                RoundIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "Back", { page = SettingsPage.Main }, Modifier.testTag("settings_back"))
                Spacer(Modifier.width(12.dp))
                Text(page.title, style = MaterialTheme.typography.headlineSmall)
            }
        }
        when (page) {
            SettingsPage.Main -> {
                item { SettingsProfileHeaderItem(me, open) }
                item { SettingsWebSignInItem { scanWebSignInCode(context, ScanWebSignInFunction(vm), vm::setMessage) } }
                WorkGroupItem(access, open, true, vm.countryCode, chatBubbleAvailable(context))
                GoogleGroupItem(
                    me, industryLabel, if (access.canManage) ({ dialog = "industry" }) else null,
                    { vm.linkGoogle { url -> CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url)) } }, open,
                )
                item { SettingsMainItem(open, me) { vm.signOut() } }
            }
            SettingsPage.Account -> accountPage(vm, me, onDialog = { dialog = it })
            SettingsPage.Calls -> item { SettingsCallsCardItem { AutoCallLogSettings() } }
            SettingsPage.Reminders -> {
                item { SettingsRemindersCardItem { ReminderSettingsSection() } }
                if (me.morningBrief != null || onShowReminders != null) item {
                    SettingsGroup {
                        me.morningBrief?.let { on ->
                            SettingsRow(
                                Icons.Rounded.WbSunny, "Morning brief", "A note each morning with the day's follow-ups",
                                { SetMorningBriefFunction(vm)(!on) }, keyTag = "morning_brief", tile = Tile.Orange,
                                trailing = { Switch(on, SetMorningBriefFunction(vm), colors = blackSwitch()) },
                            )
                            if (onShowReminders != null) RowDivider()
                        }
                        if (onShowReminders != null) SettingsRow(
                            Icons.AutoMirrored.Rounded.PhoneCallback, "Your follow-ups", "Today's plan and what's due",
                            onShowReminders, keyTag = "show_reminders", tile = Tile.Green,
                        )
                    }
                }
            }
            SettingsPage.WhatsApp -> {
                item { SettingsCountryCodeItem(vm.countryCode) { vm.countryCode = it } }
                if (chatBubbleAvailable(context) && access.canEditLeads) item { SettingsBubbleCardItem { WhatsAppBubbleSettings() } }
            }
            SettingsPage.Plan -> item { SettingsPlanUsageItem(me) }
        }
    }
    vm.webSignIn?.let { req ->
        WebSignInDialog(req, { vm.answerWebSignIn(true) }, { vm.answerWebSignIn(false) }) { vm.answerWebSignIn(false) }
    }
    when (dialog) {
        "industry" -> IndustryDialog(Industry.choices(vm.industries.orEmpty()), me.industry, { vm.setIndustry(it.key); dialog = null }) { dialog = null }
        "switch" -> ChoiceDialog("Switch workspace", me.workspaces.map { "${it.label} · ${Role.of(it.role).label}" to it.active }, {
            vm.switchWorkspace(me.workspaces[it].id); dialog = null
        }) { dialog = null }
        "create" -> NameDialog("Start my own workspace", "Workspace name", "Create", { vm.createWorkspace(it); dialog = null }) { dialog = null }
        "leave" -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = { Text("Leave ${me.workspaceLabel}?") },
            text = { Text("Your leads here become unassigned. You need a new invite to come back.", color = Palette.muted) },
            confirmButton = { TextButton({ vm.leaveWorkspace(me.workspaceId); dialog = null }, Modifier.testTag("leave_confirm")) { Text("Leave", color = Palette.red) } },
            dismissButton = { TextButton({ dialog = null }) { Text("Cancel") } },
            shape = CardShape, containerColor = Palette.white,
        )
        "delete" -> DeleteAccountDialog(
            needsPassword = me.hasPassword, isOwner = me.workspaces.any { it.role == "owner" } || me.user.isOwner,
            busy = vm.accountBusy, error = vm.accountError, onConfirm = vm::deleteAccount,
        ) { dialog = null }
    }
}

/** The account page: invitations to other workspaces, workspace rows, and deleting the account. */
private fun LazyListScope.accountPage(vm: AppViewModel, me: Me, onDialog: (String) -> Unit) {
    items(me.invitations.size, { "inv${me.invitations[it].id}" }) { InvitationCard(me.invitations[it], vm) }
    val canSwitch = me.workspaces.size > 1
    val canCreate = me.ownsNoWorkspace
    val canLeave = vm.access.roleInfo != Role.Owner
    if (canSwitch || canCreate || canLeave) item {
        SettingsGroup(Modifier.appear(1)) {
            AccountWorkspaceRows(canSwitch, me, { onDialog("switch") }, canCreate, { onDialog("create") }, canLeave, { onDialog("leave") })
        }
    }
    item { SettingsGroup(Modifier.appear(2)) { DeleteAccountRow(me) { onDialog("delete") } } }
}

/** An invitation to join another workspace, with accept (and its code, when one is needed) and decline. */
@Composable
private fun InvitationCard(inv: Invitation, vm: AppViewModel) {
    var code by remember(inv.id) { mutableStateOf("") }
    SoftCard(Modifier.fillMaxWidth().testTag("invitation_${inv.id}")) {
        Text(TeamLogic.invitationTitle(inv), style = MaterialTheme.typography.titleMedium)
        Text(TeamLogic.invitationScope(inv), color = Palette.muted, style = MaterialTheme.typography.bodySmall)
        if (inv.needsCode) {
            Spacer(Modifier.height(10.dp))
            SoftField(code, { code = it }, "Code from the email", modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SoftButton("Decline", { vm.declineInvitation(inv) }, Modifier.weight(1f))
            PrimaryButton("Join", { vm.acceptInvitation(inv, code) }, Modifier.weight(1f).testTag("invitation_accept"), enabled = !inv.needsCode || code.isNotBlank())
        }
    }
}

@Composable
private fun IndustryDialog(list: List<Industry>, current: String, onPick: (Industry) -> Unit, onDismiss: () -> Unit) =
    ChoiceDialog("Your industry", list.map { it.name to (it.key == current) }, { onPick(list[it]) }, onDismiss)

/** A list of choices in a dialog; the one marked true gets a check. */
@Composable
private fun ChoiceDialog(title: String, choices: List<Pair<String, Boolean>>, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                choices.forEachIndexed { i, (label, on) ->
                    Row(
                        Modifier.fillMaxWidth().clip(ButtonShape).bounceClick(haptic = false) { onPick(i) }.padding(horizontal = 8.dp, vertical = 12.dp).testTag("choice_$i"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                        if (on) Icon(Icons.Rounded.Check, null, tint = Palette.green)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        shape = CardShape, containerColor = Palette.white,
    )
}

@Composable
private fun NameDialog(title: String, label: String, action: String, onDone: (String) -> Unit, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { SoftField(name, { name = it }, label, modifier = Modifier.fillMaxWidth().testTag("name_field")) },
        confirmButton = { TextButton({ onDone(name.trim()) }, enabled = name.isNotBlank()) { Text(action) } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        shape = CardShape, containerColor = Palette.white,
    )
}
