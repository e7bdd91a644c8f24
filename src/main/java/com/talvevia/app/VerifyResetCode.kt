package com.talvevia.app

/** Verify the reset code before showing the new-password step; hands the server's
 *  answer to [onOk]. Email and code are trimmed so a stray space from autofill or
 *  paste doesn't reach the server. */
internal fun AppViewModel.verifyResetCode(
    onOk: (String) -> Unit, email: String, code: String,
) = launch { onOk(api.verifyResetCode(email.trim(), code.trim())) }
