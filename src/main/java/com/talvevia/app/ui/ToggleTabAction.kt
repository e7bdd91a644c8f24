/*
 * Wraps a view model and a tab name as a no-argument action that toggles that tab.
 */
package com.talvevia.app.ui

import com.talvevia.app.AppViewModel

internal class ToggleTabAction(private val vm: AppViewModel, private val tab: String) : () -> Unit {
    override fun invoke() {
        this.vm.toggleTab(this.tab)
    }
}
