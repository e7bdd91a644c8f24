/*
 * Draws the profile header for me with appear index 0; tapping it calls open with
 * SettingsPage.Account, leaving navigation to the caller.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talvevia.app.data.Me

/** Profile header that opens the account page when tapped. */
@Composable
internal fun LazyItemScope.SettingsProfileHeaderItem(
    me: Me,
    open: (SettingsPage) -> Unit
) {
    ProfileHeader(
        me = me,
        onOpen = { open(SettingsPage.Account) },
        modifier = Modifier.appear(0)
    )
}
