package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import kotlin.Function3

internal class SettingsCountryCodeItem(
    private val countryCode: String,
    private val onCountryCode: (String) -> Unit
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Passes the captured code and its callback straight through; the item scope is never
        // read.
        CountryCodeCard(countryCode, onCountryCode)
    }
}
