// The Team tab: members, pending invites, your access, and the invite / edit-invite sheet.
package com.talvevia.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.MailOutline
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.Access
import com.talvevia.app.data.Invite
import com.talvevia.app.data.Project
import com.talvevia.app.data.Role
import com.talvevia.app.data.TeamLogic
import com.talvevia.app.data.User
import com.talvevia.app.data.Validators

/** What the access sheet is open for: a new invite, or a pending one to edit. */
sealed interface AccessTarget {
    data object NewInvite : AccessTarget
    data class Pending(val invite: Invite) : AccessTarget
}

@Composable
fun TeamTab(vm: AppViewModel) {
    val me = vm.me
    val access = vm.access
    val team = vm.team
    // Members in role order, each role sorted by name.
    val members = remember(team) { TeamLogic.grouped(team?.members.orEmpty()).flatMap { it.second } }
    val invites = team?.invites.orEmpty()
    val target = remember { mutableStateOf<AccessTarget?>(null) }
    LaunchedEffect(Unit) { vm.loadTeam() }
    LazyColumn(
        Modifier.fillMaxSize().testTag("team_list"),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { TeamTabHeader(me, access, members, target) }
        if (me != null && access.canManageTeam) item { TeamSummaryItem(members, team, me) }
        items(members.size, MemberItemKey({ "m${it.id}" }, members), MemberContentType({ "member" }, members)) {
            MemberItemContent(members, me, vm, access, it)
        }
        if (invites.isNotEmpty()) {
            item { PendingInvitesItem(invites) }
            items(invites.size, InviteItemKey({ "i${it.id}" }, invites), InviteContentType({ "invite" }, invites)) {
                InviteItemContent(invites, vm, access, target, it)
            }
        }
        if (!access.canManageTeam) item { YourAccessItem(access, vm) }
    }
    target.value?.let { t ->
        val inv = (t as? AccessTarget.Pending)?.invite
        AccessSheet(
            title = if (inv == null) "Invite a teammate" else "Edit invite",
            email = inv?.email,
            roles = TeamLogic.rolesICanGive(access),
            role = Role.of(inv?.role ?: Role.Agent.key),
            allProjects = inv?.allProjects ?: true,
            projectIds = inv?.projectIds.orEmpty().toSet(),
            projects = vm.projects,
            busy = vm.teamBusy,
            save = if (inv == null) "Send invite" else "Save",
            onSave = { email, role, all, ids ->
                val close = { target.value = null }
                if (inv == null) vm.invite(email, role.key, all, ids, close) else vm.updateInvite(inv, role.key, all, ids, close)
            },
            onRemove = inv?.let { { vm.cancelInvite(it); target.value = null } },
            removeLabel = "Cancel invite",
            onDismiss = { target.value = null },
        )
    }
}

/**
 * The role and project access form in a bottom sheet; a non-null [email] is shown as fixed,
 * a null one asks for it (a new invite).
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun AccessSheet(
    title: String,
    email: String?,
    roles: List<Role>,
    role: Role,
    allProjects: Boolean,
    projectIds: Set<Int>,
    projects: List<Project>,
    busy: Boolean,
    save: String,
    onSave: (email: String, role: Role, all: Boolean, ids: Set<Int>) -> Unit,
    onRemove: (() -> Unit)?,
    removeLabel: String,
    onDismiss: () -> Unit,
) {
    val typed = remember { mutableStateOf("") }
    val picked = remember { mutableStateOf(if (role in roles) role else roles.firstOrNull() ?: role) }
    val all = remember { mutableStateOf(allProjects) }
    val ids = remember { mutableStateOf(projectIds) }
    val submitted = remember { mutableStateOf(false) }
    val emailError = if (email == null && submitted.value) Validators.email(typed.value) else null
    // Admins always see everything, so the project choice applies to the other roles only.
    val full = picked.value == Role.Admin || picked.value == Role.Owner
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = Palette.white,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 28.dp).testTag("access_sheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            if (email != null) Text(email, color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
            else SoftField(
                typed.value, { typed.value = it }, "Email",
                modifier = Modifier.fillMaxWidth().testTag("invite_email"),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                error = emailError,
            )
            SectionLabel("Role")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                roles.forEach { r -> Pill(r.label, picked.value == r, { picked.value = r }, Modifier.testTag("role_${r.key}")) }
            }
            Text(picked.value.blurb, color = Palette.muted, style = MaterialTheme.typography.bodySmall)
            if (!full) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("All projects", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                    Switch(all.value, { all.value = it }, Modifier.testTag("all_projects"), colors = blackSwitch())
                }
                AnimatedVisibility(!all.value) { AccessFormContent(projects, ids, submitted) }
            }
            PrimaryButton(
                save,
                {
                    submitted.value = true
                    val ok = (email != null || Validators.email(typed.value) == null) &&
                        TeamLogic.validAccess(picked.value, all.value || full, ids.value)
                    if (ok) onSave(email ?: typed.value.trim(), picked.value, all.value || full, if (all.value || full) emptySet() else ids.value)
                },
                Modifier.fillMaxWidth().testTag("access_save"),
                loading = busy,
            )
            if (onRemove != null) SoftButton(removeLabel, onRemove, Modifier.fillMaxWidth().testTag("access_remove"), danger = true)
        }
    }
}

/** Seats in use against the plan's limit, and how many are members or still invited. */
@Composable
fun TeamSummary(memberCount: Int, inviteCount: Int, usedUsers: Int, maxUsers: Int?) {
    SoftCard(Modifier.fillMaxWidth().testTag("team_summary")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Seats", color = Palette.muted, style = MaterialTheme.typography.bodySmall)
                Text(if (maxUsers != null) "$usedUsers of $maxUsers used" else "$usedUsers used", style = MaterialTheme.typography.titleMedium)
            }
            Text(
                "$memberCount member${if (memberCount == 1) "" else "s"}" + if (inviteCount > 0) " · $inviteCount invited" else "",
                color = Palette.muted, style = MaterialTheme.typography.bodySmall,
            )
        }
        if (maxUsers != null && maxUsers > 0) {
            Spacer(Modifier.height(10.dp))
            LinearProgressIndicator(
                progress = { (usedUsers.toFloat() / maxUsers).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                color = if (usedUsers >= maxUsers) Palette.red else Palette.black,
                trackColor = Palette.surface,
            )
        }
    }
}

@Composable
fun MemberCard(member: User, isCurrent: Boolean, projects: List<Project>, canManage: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    SoftCard(modifier.fillMaxWidth().testTag("member_${member.id}"), onClick = if (canManage || isCurrent) onClick else null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(member.name, size = 42.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(member.name + if (isCurrent) " (you)" else "", style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(member.email, color = Palette.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    TeamLogic.accessLabel(member.role, member.allProjects, member.projectIds, projects) + " · ${member.leadCount} lead${if (member.leadCount == 1) "" else "s"}",
                    color = Palette.faint, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(8.dp))
            RoleBadge(member.roleInfo)
        }
    }
}

@Composable
fun InviteCard(invite: Invite, projects: List<Project>, canEdit: Boolean, onClick: () -> Unit, onCancel: () -> Unit, modifier: Modifier = Modifier) {
    SoftCard(modifier.fillMaxWidth().testTag("invite_${invite.id}"), onClick = if (canEdit) onClick else null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(42.dp).clip(CircleShape).background(Palette.surface), contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.MailOutline, null, Modifier.size(20.dp), tint = Palette.muted)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(invite.email, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    "Invited · " + TeamLogic.accessLabel(invite.role, invite.allProjects, invite.projectIds, projects),
                    color = Palette.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            RoleBadge(Role.of(invite.role))
            if (canEdit) IconButton(onCancel, Modifier.testTag("invite_cancel_${invite.id}")) {
                Icon(Icons.Rounded.Close, "Cancel invite", tint = Palette.muted)
            }
        }
    }
}

/** For those who can't manage the team: their role and which projects they see. */
@Composable
fun YourAccessCard(access: Access, projects: List<Project>) {
    SoftCard(Modifier.fillMaxWidth().padding(top = 6.dp).testTag("your_access")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Your access", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            RoleBadge(access.roleInfo)
        }
        Spacer(Modifier.height(6.dp))
        Text(access.roleInfo.blurb, color = Palette.muted, style = MaterialTheme.typography.bodySmall)
        Text(
            "Projects: " + TeamLogic.accessLabel(access.role, access.allProjects, access.projectIds, projects),
            color = Palette.muted, style = MaterialTheme.typography.bodySmall,
        )
    }
}
