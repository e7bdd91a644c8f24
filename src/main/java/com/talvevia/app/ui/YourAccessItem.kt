package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.Access

internal class YourAccessItem(
    private val access: Access,
    private val vm: AppViewModel,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        // Projects are read from the view model on each call, not stored by the item.
        YourAccessCard(access, vm.projects)
    }
}
