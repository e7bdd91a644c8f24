package com.talvevia.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.talvevia.app.data.Me

/**
 * Renders LimitBanner for the captured me as the content of an AnimatedVisibility block.
 */
class LimitBannerLambda(private val me: Me) : @Composable (AnimatedVisibilityScope) -> Unit {
  @Composable
  override operator fun invoke(`$this$AnimatedVisibility`: AnimatedVisibilityScope) {
      LimitBanner(me = me)
  }
}
