package com.talvevia.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Re-invokes [LeadsToolsContent] with the captured arguments. */
class LeadsToolsLambda18(
    val isOpen: Boolean,
    val index: Int,
    val isSelected: Boolean,
    val rights: BulkRights,
    val onAction0: () -> Unit,
    val onAction1: () -> Unit,
    val onAction2: () -> Unit,
    val onAction3: () -> Unit,
    val onAction4: () -> Unit,
    val modifier: Modifier,
    val mask: Int,
    val mask1: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Arguments pass through in LeadsToolsContent's parameter order. Five () -> Unit, several Ints
     * and two Booleans share types, so a swap still compiles but wires wrong values.
     */
    override fun invoke(
        p1: Composer?,
        p2: Int
    ) {
        LeadsToolsContent(
            isOpen,
            index,
            isSelected,
            rights,
            onAction0,
            onAction1,
            onAction2,
            onAction3,
            onAction4,
            modifier,
            mask,
            mask1,
            p1,
            p2
        )
    }
}
