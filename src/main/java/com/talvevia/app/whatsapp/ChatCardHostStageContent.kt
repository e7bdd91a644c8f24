package com.talvevia.app.whatsapp

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.Api
import com.talvevia.app.data.ChatTarget
import com.talvevia.app.data.Prefs
import com.talvevia.app.data.Project
import com.talvevia.app.ui.ChatLeadCard
import com.talvevia.app.ui.ChatNewLeadCard
import com.talvevia.app.ui.ChatPickCard
import com.talvevia.app.ui.Palette
import com.talvevia.app.ui.PopupDone
import com.talvevia.app.ui.SoftButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders one chat card per Stage. The card's busy flag and error text, the current stage and the
 * project list are shared MutableState held by the caller.
 */
private class ChatCardHostStageContent(
    private val target: ChatTarget,
    private val scope: CoroutineScope,
    private val api: Api,
    private val close: () -> Unit,
    private val prefs: Prefs,
    private val context: Context,
    private val openLead: (Int) -> Unit,
    private val projects: MutableState<List<Project>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val stage: MutableState<Stage>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(st: Stage) {
        when (st) {
            Stage.Loading -> Box(
                Modifier
                    .fillMaxWidth()
                    .height(180.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    Modifier.size(28.dp),
                    color = Palette.black,
                    strokeWidth = 2.dp,
                )
            }
            is Stage.Failed -> Column(
                Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Couldn't open this chat", style = MaterialTheme.typography.titleLarge)
                Text(
                    st.message,
                    color = Palette.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(14.dp))
                SoftButton(
                    "Close",
                    close,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                )
            }
            is Stage.Done -> PopupDone(
                title = st.title,
                text = st.text,
                st.leadId?.let { leadId ->
                    { openLead(leadId) }
                },
            )
            is Stage.Pick -> ChatPickCard(
                name = (target as? ChatTarget.Name)?.name.orEmpty(),
                leads = st.leads,
                onChoose = { lead -> scope.chatCardHostSave(busy, error, stage) {
                    // Choosing a lead goes through the same save wrapper as create and update, so
                    // it shares the busy flag, error text and stage handling.
                    leadReadyCoroutine(lead, api, projects)
                } },
                onClose = close,
            )
            is Stage.NewLead -> {
                // Without a project a lead cannot be created, so a popup with no open action
                // replaces the form.
                if (st.projects.isEmpty()) {
                    PopupDone(
                        "No project to add to",
                        "Ask an admin for access to a project first.",
                        null,
                    )
                } else {
                    // A stored lastCallProject of 0 or below counts as unset and is passed as
                    // null.
                    ChatNewLeadCard(
                        name = st.name,
                        phone = st.phone,
                        projects = st.projects,
                        // Preselect the last project used, if there is one.
                        lastCallProjectId = prefs.lastCallProject.takeIf { it > 0 },
                        busy = busy.value,
                        error = error.value,
                        onCreate = { name, number, projectId, note, address ->
                            scope.chatCardHostSave(busy, error, stage) {
                                createLeadCoroutine(
                                    api = api,
                                    projectId = projectId,
                                    name = name,
                                    phone = number,
                                    note = note,
                                    address = address,
                                    context = context,
                                    target = target,
                                    prefs = prefs,
                                )
                            }
                        },
                        onClose = close,
                    )
                }
            }
            is Stage.Ready -> ChatLeadCard(
                detail = st.detail,
                project = st.project,
                busy = busy.value,
                error = error.value,
                onSave = { note, recovered, reminder, moveToProjectId ->
                    scope.chatCardHostSave(busy, error, stage) {
                        // The lead comes from the st captured when this card was drawn, not from
                        // the current stage.
                        updateLeadCoroutine(
                            note = note,
                            api = api,
                            lead = st.detail.lead,
                            recovered = recovered,
                            reminderAt = reminder,
                            moveToProjectId = moveToProjectId,
                        )
                    }
                },
                onToggleImportant = { n ->
                    scope.launch {
                        // This runs in a plain launch rather than chatCardHostSave, and it is not
                        // passed busy or error. It receives this st and stage instead.
                        toggleNoteImportantCoroutine(api, n, st, projects, stage)
                    }
                },
                onOpenInApp = { openLead(st.detail.lead.id) },
                onClose = close,
            )
        }
    }
}
