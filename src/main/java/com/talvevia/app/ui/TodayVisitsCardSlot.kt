package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.talvevia.app.AppViewModel
import com.talvevia.app.Screen
import com.talvevia.app.data.TodayData

/** TodayTab visits card. */
internal class TodayVisitsCardSlot(
    private val todayData: TodayData,
    private val vm: AppViewModel,
    private val visitActions: VisitActions,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        flags: Int,
    ) {
        // The body is skipped only when the flag bits under 0x11 equal 0x10 and the composer
        // allows skipping. Otherwise the card is recomposed.
        if (((flags and 0x11) != 0x10 || !composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1008906942,
                    flags,
                    -1,
                    "com.talvevia.app.ui.TodayTab.<anonymous>.<anonymous>.<anonymous> (TodayPlanUi.kt:94)"
                )
            }
            composer.startReplaceGroup(1643619590)
            val vmChanged = composer.changedInstance(vm)
            var remembered = composer.rememberedValue()
            // The calendar callback is rebuilt only when vm is a different instance or nothing is
            // stored yet. Otherwise the card gets the same lambda on every recomposition.
            if (vmChanged || remembered == Composer.Empty) {
                val openCalendar: () -> Unit = { vm.push(Screen.Calendar) }
                remembered = openCalendar
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onOpenCalendar = remembered as () -> Unit
            composer.endReplaceGroup()
            TodayVisitsCard(visits = todayData.visits, canRecord = vm.access.canEditLeads, actions = visitActions, onOpenCalendar = onOpenCalendar, modifier = null, composer = composer, changed = 0, default = 0x10)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
