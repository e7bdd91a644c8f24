package com.talvevia.app.ui

import androidx.compose.runtime.Composable
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.LeadFilters

class ClearFiltersLambda(private val filtering: Boolean, private val filters: LeadFilters,
    private val vm: AppViewModel) : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
      // Shows the button only while filtering with at least one filter set, so it never offers to
      // clear an empty set.
      if (filtering && !filters.isEmpty()) SoftButton(text = "Clear filters", onClick = {
              vm.clearFilters()
          })
  }
}
