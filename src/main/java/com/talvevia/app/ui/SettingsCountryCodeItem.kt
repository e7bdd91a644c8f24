package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SettingsCountryCodeItem(
    countryCode: String,
    onCountryCode: (String) -> Unit
) {
    // Passes the code and its callback straight through; the item scope is never read.
    CountryCodeCard(countryCode, onCountryCode)
}
