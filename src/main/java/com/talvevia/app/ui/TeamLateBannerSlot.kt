package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.talvevia.app.AppViewModel
import com.talvevia.app.HomeTab

/** Team "late reps" banner. */
internal class TeamLateBannerSlot(
    private val late: Int,
    private val vm: AppViewModel,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        flags: Int,
    ) {
        // The body is skipped only when the flag bits under 0x11 equal 0x10 and the composer
        // allows skipping.
        if (((flags and 0x11) != 0x10 || !composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    557493638,
                    flags,
                    -1,
                    "com.talvevia.app.ui.TodayTab.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TodayPlanUi.kt:95)"
                )
            }
            composer.startReplaceGroup(-595327453)
            val vmChanged = composer.changedInstance(vm)
            var remembered = composer.rememberedValue()
            // The leads-tab callback is rebuilt only when vm is a different instance or the slot
            // is still empty. Otherwise the stored lambda is reused.
            if (vmChanged || remembered == Composer.Empty) {
                val openLeads: () -> Unit = { vm.setTab(HomeTab.Leads) }
                remembered = openLeads
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onOpen = remembered as () -> Unit
            composer.endReplaceGroup()
            TeamLateBanner(lateReps = late, onOpen = onOpen, composer = composer, changed = 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
