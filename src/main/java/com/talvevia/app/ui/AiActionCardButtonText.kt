package com.talvevia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvevia.app.data.AiCard

/**
 * Label of the action card's button, showing the number of affected leads.
 */
internal class AiActionCardButtonText(
    private val card: AiCard.Action
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        // %,d groups digits with the default locale's separator; for example, 1234 becomes "1,234"
        // in English locales.
        Text("Change ${String.format("%,d", card.leads)} leads")
    }
}
