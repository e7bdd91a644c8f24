/*
 * Renders rows for a connected-sources card inside a column. The Facebook row appears only when at
 * least one form exists. All Sheets connections are collapsed into one summary row. Each of the
 * project's own sources then gets its own row. Every row goes to ConnectedRow with a subtitle
 * built here, an action label, and a callback supplied by the caller.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.talvevia.app.data.LeadSource
import com.talvevia.app.data.ProjectConnection
import com.talvevia.app.data.SourceCatalog
import com.talvevia.app.data.timeAgo

/**
 * Rows of the connected sources card: Facebook forms, Sheets worksheets, then each of the
 * project's own sources.
 */
@Composable
internal fun ColumnScope.LeadSourcesContentSections(
    facebookForms: Int,
    onManageFacebook: () -> Unit,
    sheets: List<ProjectConnection>,
    onManageSheets: () -> Unit,
    mine: List<LeadSource>,
    onOpenSource: (LeadSource) -> Unit,
) {
    if (facebookForms > 0) {
        ConnectedRow(
            SourceCatalog.of("facebook"),
            "$facebookForms form" + (if (facebookForms == 1) "" else "s"),
            null,
            "Manage",
            onManageFacebook,
            "connected_facebook",
        )
    }
    if (sheets.isNotEmpty()) {
        val kind = SourceCatalog.of("sheets")
        // Shows at most two distinct spreadsheet names. For example, three worksheets from
        // spreadsheets A, A and B give "3 worksheets · A, B".
        val names = sheets.map { it.spreadsheetName }.distinct().take(2).joinToString(", ")
        val subtitle = "${sheets.size} worksheet" + (if (sheets.size == 1) "" else "s") + " · " + names
        // First connection that reports an error, if any
        val lastError = sheets.firstNotNullOfOrNull { it.lastError }
        ConnectedRow(kind, subtitle, lastError, "Manage", onManageSheets, "connected_sheets")
    }
    for (source in mine) {
        val kind = SourceCatalog.of(source.kind)
        // A switched-off source keeps its row; the prefix is the only visible difference.
        val off = if (!source.active) "Switched off · " else ""
        val last = source.lastLeadAt?.let { " · last " + timeAgo(it) } ?: " · none yet"
        // An inactive source with one lead and no last lead time reads "Switched off · 1 lead ·
        // none yet".
        val subtitle = off + source.leadCount + " lead" + (if (source.leadCount == 1) "" else "s") + last
        ConnectedRow(
            kind,
            subtitle,
            source.lastError,
            "Setup",
            { onOpenSource(source) },
            "connected_source_" + source.id,
            source.name,
        )
    }
}
