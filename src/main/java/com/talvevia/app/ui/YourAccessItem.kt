/*
 * Shows a YourAccessCard for the given access alongside the view model's projects.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.Access

@Composable
internal fun LazyItemScope.YourAccessItem(
    access: Access,
    vm: AppViewModel,
) {
    YourAccessCard(access, vm.projects)
}
