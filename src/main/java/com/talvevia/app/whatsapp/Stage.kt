package com.talvevia.app.whatsapp

import com.talvevia.app.data.Lead
import com.talvevia.app.data.LeadDetail
import com.talvevia.app.data.Project

/**
 * Sealed, so a when over Stage must handle every case below.
 */
sealed interface Stage {
    data object Loading : Stage

    /** Ambiguous name: let the user choose the lead. */
    data class Pick(val leads: List<Lead>) : Stage

    /** Number or name with no lead yet. */
    data class NewLead(val phone: String?, val name: String?, val projects: List<Project>) : Stage

    /** Lead resolved, with its detail and optional project. */
    data class Ready(val detail: LeadDetail, val project: Project?) : Stage

    /**
     * leadId is nullable, so a finished flow may carry no lead.
     */
    data class Done(val title: String, val text: String, val leadId: Int?) : Stage

    data class Failed(val message: String) : Stage
}
