package com.talvevia.app.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvevia.app.AppViewModel
import com.talvevia.app.data.SheetFile

import kotlin.jvm.internal.Lambda

/** One card per sheet in the sheet list; tapping the card picks that sheet. */
class PickSheetItem(
    private val items: List<SheetFile>,
    private val vm: AppViewModel
) : Lambda<Unit>(4), (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller left the scope flag open, the composer is asked and the flag is set to 4
        // (changed) or 2 (same).
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // Same check for index: the flag is 32 if it changed, 16 if not.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when both arguments are known to be unchanged and nothing forces a redraw.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        val sheet = items[index]
        composer.startReplaceGroup(1101440985)
        // A card is selected when its id matches the selected sheet. With no sheet selected, no
        // card is.
        val selected = vm.selectedSheet?.id == sheet.id
        val modifier = Modifier.fillMaxWidth().animateContentSize()
        composer.startReplaceGroup(-241564220)
        // The pick action is rebuilt only when vm or sheet changes. Otherwise the card keeps one
        // click instance.
        val inputsChanged = composer.changedInstance(vm) or composer.changed(sheet)
        var remembered = composer.rememberedValue()
        if (inputsChanged || remembered == Composer.Empty) {
            remembered = object : Function0<Unit> {
                override fun invoke() {
                    vm.pickSheet(sheet)
                }
            }
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val function = remembered as Function0<Unit>
        composer.endReplaceGroup()
        SoftCard(
            modifier,
            function,
            12.dp,
            0L,
            0.0f,
            rememberComposableLambda(
                1534937681,
                true,
                PickSheetCardContent(selected, vm, sheet),
                composer,
                54
            ),
            composer,
            196992,
            24
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
