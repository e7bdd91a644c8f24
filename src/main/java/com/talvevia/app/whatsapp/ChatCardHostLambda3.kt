package com.talvevia.app.whatsapp

import androidx.compose.runtime.MutableState
import com.talvevia.app.data.Api
import com.talvevia.app.data.Project
import kotlinx.coroutines.CoroutineScope

/**
 * Save callback of the chat card: hands the captured card state together with the form values
 * to [chatCardHostSave].
 */
 class ChatCardHostLambda3(
    val stage: Stage,
    val api: Api,
    val scope: CoroutineScope,
    val projectsState: MutableState<List<Project>>,
    val stageState: MutableState<Stage>,
    val savingState: MutableState<Boolean>,
) : (String?, Boolean?, String?, Long?) -> Unit {
    /**
     * Arguments go to chatCardHostSave unchanged and in declared order, nulls included, after the
     * captured card state, so the callback type's parameter order must match.
     */
    override fun invoke(p1: String?, p2: Boolean?, p3: String?, p4: Long?) = chatCardHostSave(stage, api, scope, projectsState, stageState, savingState, p1, p2, p3, p4)
}
