package com.talvevia.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.talvevia.app.data.LeadSource
import com.talvevia.app.data.Project

import kotlin.jvm.functions.Function2

/** Restart callback that re-runs [leadSourcesRows] with the captured arguments. */
class LeadSourcesRowsLambda(
    val project: Project,
    val items: List<LeadSource>,
    val keys: List<Pair<String, String>>,
    val hunterConfigured: Boolean,
    val expanded: Boolean,
    val onSearch: (String) -> Unit,
    val onOpenSource: (LeadSource) -> Unit,
    val onOpenConnections: () -> Unit,
    val onToggleExpanded: () -> Unit,
    val onOpenHunter: () -> Unit,
    val modifier: Modifier,
    val search: String,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer?, Int?, Unit> {
    /**
     * Forwards every captured value unchanged, then the composer and Int given to this call;
     * leadSourcesRows takes them in exactly this order, so adding a field means updating both the
     * constructor and this list.
     */
    override fun invoke(p1: Composer?, p2: Int?) {
        leadSourcesRows(
            project,
            items,
            keys,
            hunterConfigured,
            expanded,
            onSearch,
            onOpenSource,
            onOpenConnections,
            onToggleExpanded,
            onOpenHunter,
            modifier,
            search,
            changed,
            changed1,
            defaults,
            p1,
            p2,
        )
    }
}
