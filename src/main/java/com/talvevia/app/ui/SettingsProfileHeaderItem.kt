package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.talvevia.app.data.Me
import kotlin.Function3

/** Profile header that opens the account page when tapped. */
internal class SettingsProfileHeaderItem(
    private val me: Me,
    private val open: (SettingsPage) -> Unit
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Tapping always requests SettingsPage.Account. appear(0) gives the header the lowest
        // index used here, below the web sign-in card's appear(1).
        ProfileHeader(
            me = me,
            onOpen = { open(SettingsPage.Account) },
            modifier = Modifier.appear(0)
        )
    }
}
