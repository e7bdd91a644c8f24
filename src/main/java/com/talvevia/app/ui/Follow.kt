package com.talvevia.app.ui

import com.talvevia.app.data.SalesLogic

/**
 * A reminder option: a ready-made [SalesLogic.FollowUp] preset or one from a note.
 */
internal sealed interface Follow {
    /**
     * Wraps one ready-made follow-up preset.
     */
    data class Preset(val followUp: SalesLogic.FollowUp) : Follow
    /**
     * Carries no data, so one shared object is enough.
     */
    data object FromNote : Follow
}
