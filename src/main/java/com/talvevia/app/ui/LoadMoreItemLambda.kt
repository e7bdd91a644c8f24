package com.talvevia.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvevia.app.AppViewModel

/**
 * Footer row of the lead list: composing it asks for the next page.
 */
class LoadMoreItemLambda(private val vm: AppViewModel) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override operator fun invoke(`$this$item`: LazyItemScope) {
      // Keying on the list size fires one page load per batch of new
      // rows (it re-arms as each page appends).
      val dep = vm.leads.size
      // A failure shows a retry button instead of the spinner.
      LaunchedEffect(key1 = dep, block = {
              vm.loadMoreLeads()
          })
      Box(modifier = Modifier.fillMaxWidth().padding(all = 12.dp), contentAlignment = Alignment.Center) {
          // Retry calls vm.retryLoadMore directly, because the effect above reruns only when
          // vm.leads.size changes. The Box centres the button or spinner in a full-width row with
          // 12dp padding.
          if (vm.loadMoreFailed) TextButton(onClick = { vm.retryLoadMore() }) { Text(text = "Retry") }
          else CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Palette.black, strokeWidth = 2.dp)
      }
  }
}
