/*
 * Shows the word Disconnect in Palette.red; the RowScope receiver means it can only be called
 * where a Row-style scope is the receiver.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DisconnectConfirmText {
    @Composable
    operator fun RowScope.invoke() {
        Text("Disconnect", color = Palette.red)
    }
}
