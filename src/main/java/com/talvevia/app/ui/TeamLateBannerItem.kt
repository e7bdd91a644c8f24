/*
 * Wraps the team-late banner as a lazy list item, and tapping it switches the home tab to Leads.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvevia.app.AppViewModel
import com.talvevia.app.HomeTab

@Composable internal fun LazyItemScope.TeamLateBannerItem(late: Int, model: AppViewModel) {
    TeamLateBanner(late, { model.tab = HomeTab.Leads })
}
