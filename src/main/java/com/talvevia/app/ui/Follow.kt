package com.talvevia.app.ui

import com.talvevia.app.data.SalesLogic

/**
 * Вариант напоминания: готовый пресет [SalesLogic.FollowUp] или из заметки.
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
