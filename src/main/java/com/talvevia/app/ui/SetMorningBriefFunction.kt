package com.talvevia.app.ui

import com.talvevia.app.AppViewModel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable reference that forwards the toggle value to setMorningBrief on the bound AppViewModel.
 */
internal class SetMorningBriefFunction(viewModel: Any?) :
    FunctionReferenceImpl(
        1,
        viewModel,
        AppViewModel::class.java,
        "setMorningBrief",
        "setMorningBrief(Z)V",
        0
    ),
    (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as AppViewModel).setMorningBrief(enabled)
    }
}
