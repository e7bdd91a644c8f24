package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlin.Function3

internal class SettingsWebSignInItem(
    private val onWebSignIn: () -> Unit
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // appear(1) gives this card the index right after the profile header's appear(0).
        WebSignInCard(onWebSignIn, Modifier.appear(1))
    }
}
