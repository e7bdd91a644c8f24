/*
 * Wraps one user as a no-argument callback that opens it through the view model.
 */
package com.talvevia.app.ui

import com.talvevia.app.AppViewModel
import com.talvevia.app.data.User

internal class OpenMemberAction(
    private val vm: AppViewModel,
    private val user: User,
) : () -> Unit {
    override fun invoke() {
        vm.openMember(user)
    }
}
