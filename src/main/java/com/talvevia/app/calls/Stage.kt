/*
 * Sealed set of four states: loading, ready with an optional lead and projects, done with a
 * result, or failed.
 */
package com.talvevia.app.calls

import com.talvevia.app.data.Lead
import com.talvevia.app.data.Project

internal sealed interface Stage {
    data object Loading : Stage
    data class Ready(val lead: Lead?, val projects: List<Project>) : Stage
    data class Done(val title: String, val text: String, val leadId: Int?) : Stage
    data class Failed(val message: String) : Stage
}
