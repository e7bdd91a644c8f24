package com.talvevia.app.whatsapp

import androidx.compose.runtime.MutableState
import com.talvevia.app.data.Api
import com.talvevia.app.data.Note
import com.talvevia.app.data.Project
import kotlinx.coroutines.CoroutineScope

/** Flips a note's important flag and, on success, reloads the ready stage. */
internal class ToggleNoteImportant(
    val api: Api,
    val note: Note,
    val stage: Stage.Ready,
    val projectsState: MutableState<List<Project>>,
    val setStage: (Stage) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failure is swallowed, and the stage stays as it is.
        val ok = runCatching { api.setNoteImportant(note.id, !note.important) }.isSuccess
        if (ok) {
            // The ready stage's lead id drives the reload.
            val leadId = stage.detail.lead.id
            setStage(loadReadyStage(api, projectsState, leadId))
        }
    }
}
