package com.talvevia.app.whatsapp

import androidx.compose.runtime.MutableState
import com.talvevia.app.data.Api
import com.talvevia.app.data.Note
import com.talvevia.app.data.Project
import kotlinx.coroutines.CoroutineScope

/** Flips a note's important flag and, on success, reloads the ready stage. */
internal class ToggleNoteImportantCoroutine(
    val api: Api,
    val n: Note,
    val st: Stage,
    val projectsState: MutableState<List<Project>>,
    val setStage: (Stage) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failure is swallowed, and the stage stays as it is.
        val ok = runCatching { api.setNoteImportant(n.id, !n.important) }.isSuccess
        if (ok) {
            // This requires st to be Stage.Ready. Its lead id drives the reload.
            val lid = (st as Stage.Ready).detail.lead.id
            setStage(loadReadyStage(api, projectsState, lid))
        }
    }
}
