/*
 * Binds a view model and a plan item into a callback that takes a time choice and passes both to
 * the view model's moveFollowUp.
 */
package com.talvevia.app.ui

import com.talvevia.app.AppViewModel
import com.talvevia.app.data.PlanItem
import com.talvevia.app.data.TimeChoice

internal class MoveFollowUpCallback(
    private val vm: AppViewModel,
    private val item: PlanItem,
) : (TimeChoice) -> Unit {
    override fun invoke(t: TimeChoice) {
        vm.moveFollowUp(item, t)
    }
}
