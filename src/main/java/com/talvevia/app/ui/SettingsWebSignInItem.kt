/*
 * Draws the web sign-in card, passing the callback straight through with appear index 1.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.SettingsWebSignInItem(
    onWebSignIn: () -> Unit
) {
    WebSignInCard(onWebSignIn, Modifier.appear(1))
}
