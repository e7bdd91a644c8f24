/*
 * Chooses, from the current Stage, which chat card to draw: a spinner while loading, an error
 * panel, a completion popup, a picker among several leads, a form for a new lead, or the editor
 * for an existing lead. Actions in the picker, new-lead form and lead editor are passed to save
 * with scope, busy, error and setStage. Inside save, each action builds an action object and
 * invokes it straight away. The form and editor read busy.value and error.value for their saving
 * and error inputs, so changes to that shared state appear on the next recomposition. This
 * function reads stage but never assigns it; the next stage comes only from the setStage handed to
 * save or to ToggleNoteImportant.
 */
package com.talvevia.app.whatsapp

import android.content.Context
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
 * Renders one chat card per Stage. The card's busy flag and error text and the project list are
 * shared MutableState held by the caller; [setStage] moves the card on.
 */
@Composable
fun ChatCardContent(
    stage: Stage,
    target: ChatTarget,
    scope: CoroutineScope,
    api: Api,
    close: () -> Unit,
    prefs: Prefs,
    context: Context,
    openLead: (Int) -> Unit,
    projects: MutableState<List<Project>>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    setStage: (Stage) -> Unit,
) {
        // Binding the stage to st lets each branch use its own fields after the type check, such
        // as message, leads, projects or detail.
        when (val st = stage) {
            Stage.Loading -> Box(
                Modifier
                    .fillMaxWidth()
                    .height(180.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner sits in a fixed 180dp box, so the card has a set height while
                // nothing else is shown.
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
                // The heading is fixed text, and the stage's own message goes under it in muted
                // colour.
                Text("Couldn't open this chat", style = MaterialTheme.typography.titleLarge)
                Text(
                    st.message,
                    color = Palette.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Spacing keeps the Close button apart from the message.
                Spacer(Modifier.height(14.dp))
                // Close only calls close, so this card gives no way to retry.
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
                onPick = { lead -> save(scope, busy, error, setStage) {
                    // The picker's name is empty unless target is a ChatTarget.Name. The chosen
                    // lead is loaded by a LoadPickedLead built with api and the shared projects
                    // state and invoked at once inside save.
                    LoadPickedLead(lead, api, projects)()
                } },
                onClose = close,
            )
            is Stage.NewLead -> {
                // With no projects, a lead could not be attached to any project, so a popup shows
                // instead of the form.
                if (st.projects.isEmpty()) {
                    // A null third argument means the popup has no open-lead action, as with a
                    // Done stage whose leadId is null.
                    PopupDone(
                        "No project to add to",
                        "Ask an admin for access to a project first.",
                        null,
                    )
                } else {
                    // A stored lastCallProject of 0 or below becomes null through takeIf, so no
                    // project is preselected. Any positive value, such as 7, is passed on as it
                    // is.
                    ChatNewLeadCard(
                        name = st.name,
                        phone = st.phone,
                        projects = st.projects,
                        // Preselect the last project used, if there is one.
                        initialProjectId = prefs.lastCallProject.takeIf { it > 0 },
                        saving = busy.value,
                        error = error.value,
                        onAdd = { name, number, projectId, note, at ->
                            save(scope, busy, error, setStage) {
                                // Besides the form's fields, CreateChatLead is given context,
                                // target and prefs, so the action can use the chat target and the
                                // stored preferences.
                                CreateChatLead(
                                    api = api,
                                    projectId = projectId,
                                    name = name,
                                    number = number,
                                    note = note,
                                    at = at,
                                    ctx = context,
                                    target = target,
                                    prefs = prefs,
                                )()
                            }
                        },
                        onClose = close,
                    )
                }
            }
            is Stage.Ready -> ChatLeadCard(
                detail = st.detail,
                project = st.project,
                saving = busy.value,
                error = error.value,
                onSave = { note, important, status, at ->
                    save(scope, busy, error, setStage) {
                        // The lead comes from the st captured when this card was composed, so the
                        // update applies to the lead shown in that composition.
                        UpdateChatLead(
                            note = note,
                            api = api,
                            lead = st.detail.lead,
                            important = important,
                            status = status,
                            at = at,
                        )()
                    }
                },
                onToggleImportant = { n ->
                    scope.launch {
                        // This runs in a plain launch rather than save, and it is not
                        // passed busy or error. It receives this st and setStage instead.
                        ToggleNoteImportant(api, n, st, projects, setStage)(this)
                    }
                },
                onOpenLead = { openLead(st.detail.lead.id) },
                onClose = close,
            )
        }
}
