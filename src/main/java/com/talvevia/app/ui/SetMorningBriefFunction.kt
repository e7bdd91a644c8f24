package com.talvevia.app.ui

import com.talvevia.app.AppViewModel

/**
 * Callable reference that forwards the toggle value to setMorningBrief on the given AppViewModel.
 */
internal fun SetMorningBriefFunction(viewModel: AppViewModel): (Boolean) -> Unit = viewModel::setMorningBrief
