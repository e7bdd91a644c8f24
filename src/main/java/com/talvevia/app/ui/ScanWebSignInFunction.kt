package com.talvevia.app.ui

import com.talvevia.app.AppViewModel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable reference that forwards a scanned code to scanWebSignIn. The receiver must be an
 * AppViewModel.
 */
internal class ScanWebSignInFunction(viewModel: Any?) :
    FunctionReferenceImpl(
        1,
        viewModel,
        AppViewModel::class.java,
        "scanWebSignIn",
        "scanWebSignIn(Ljava/lang/String;)V",
        0
    ),
    (String) -> Unit {
    override fun invoke(code: String) {
        (receiver as AppViewModel).scanWebSignIn(code)
    }
}
