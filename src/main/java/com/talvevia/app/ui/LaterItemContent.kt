package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import com.talvevia.app.AppViewModel
import com.talvevia.app.data.Lead
import com.talvevia.app.data.PlanItem

class LaterItemContent(
    private val items: List<PlanItem>,
    private val vm: AppViewModel,
    private val call: (Lead) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller has left scope's bits under 0x6 unset, scope is compared here: 4 means
        // changed and 2 means unchanged.
        if (changed and 0x6 == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // The same check runs for index in the bits under 0x30: 32 means changed and 16 means
        // unchanged.
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the bits under 0x93 equal 0x92. For example, changed =
        // 0x80 with an unchanged scope and index gives 0x80|0x2|0x10 = 0x92, which skips.
        if ((dirty and 0x93 != 0x92 || !composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // index must lie within items.
            val item = items[index]
            composer.startReplaceGroup(-586307354)
            composer.startReplaceGroup(1643655396)
            // Each action is stored in its own group and rebuilt only when vm or item is a
            // different instance. This keeps LaterRow's callbacks stable.
            val completeChanged = composer.changedInstance(vm) or composer.changedInstance(item)
            var complete = composer.rememberedValue()
            if (completeChanged || complete == Composer.Empty) {
                complete = CompleteItemAction(vm, item)
                composer.updateRememberedValue(complete)
            }
            val complete2 = complete as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(1643656570)
            // call is compared with changed, not by instance. item is still compared by instance.
            val callChanged = composer.changed(call) or composer.changedInstance(item)
            var callAction = composer.rememberedValue()
            if (callChanged || callAction == Composer.Empty) {
                callAction = CallItemAction(call, item)
                composer.updateRememberedValue(callAction)
            }
            val call2 = callAction as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(1643657444)
            val openChanged = composer.changedInstance(vm) or composer.changedInstance(item)
            var openAction = composer.rememberedValue()
            if (openChanged || openAction == Composer.Empty) {
                openAction = OpenItemAction(vm, item)
                composer.updateRememberedValue(openAction)
            }
            val open = openAction as () -> Unit
            composer.endReplaceGroup()
            LaterRow(
                item = item,
                onComplete = complete2,
                onCall = call2,
                onOpen = open,
                modifier = with(scope) { Modifier.animateItem() },
                composer = composer,
                changed = 0,
                default = 0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
