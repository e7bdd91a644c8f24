package com.talvevia.app.ui

import com.talvevia.app.AppViewModel

/**
 * Callable reference that forwards a scanned code to scanWebSignIn.
 */
internal fun ScanWebSignInFunction(viewModel: AppViewModel): (String) -> Unit = viewModel::scanWebSignIn
