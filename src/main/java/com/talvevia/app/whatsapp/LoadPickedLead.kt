package com.talvevia.app.whatsapp

import androidx.compose.runtime.MutableState
import com.talvevia.app.data.Api
import com.talvevia.app.data.Lead
import com.talvevia.app.data.Project

/** Loads the ready stage for an already known lead. */
internal class LoadPickedLead(
    val lead: Lead,
    val api: Api,
    val projects: MutableState<List<Project>>,
) : suspend () -> Stage {
    /**
     * Only the lead id is passed, so the ready stage is rebuilt through the API rather than from
     * the captured lead.
     */
    override suspend fun invoke(): Stage = loadReadyStage(api, projects, lead.id)
}
