/*
 * Wraps one invite as a no-argument callback that cancels it through the view model.
 */
package com.talvevia.app.ui

import com.talvevia.app.AppViewModel
import com.talvevia.app.data.Invite

internal class CancelInviteAction(
    private val vm: AppViewModel,
    private val invite: Invite,
) : () -> Unit {
    override fun invoke() {
        vm.cancelInvite(invite)
    }
}
