/*
 * When run, stores the invite as a pending access target in the shared state.
 */
package com.talvevia.app.ui

import androidx.compose.runtime.MutableState
import com.talvevia.app.data.Invite

internal class SetPendingTargetAction(
    private val invite: Invite,
    private val target: MutableState<AccessTarget?>,
) : () -> Unit {
    override fun invoke() {
        target.value = AccessTarget.Pending(invite)
    }
}
