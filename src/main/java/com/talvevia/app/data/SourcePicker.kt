package com.talvevia.app.data

/**
 * Which worksheets feed a pipeline, decided purely, so the rules the editor shows on screen
 * are the rules the app enforces.
 */
object SourcePicker {
    /** How many worksheets one pipeline may read. */
    const val MAX_TABS = 20

    /** What a fresh selection contains: the first tab that is not already connected. */
    fun defaultSelection(tabs: List<String>, connected: Set<String>): List<String> =
        listOfNotNull(tabs.firstOrNull { it !in connected })

    /**
     * Tabs are picked individually and can be deselected, so keep the result in the source's
     * own order rather than click order.
     */
    fun toggle(selected: List<String>, tabs: List<String>, tab: String, connected: Set<String>): List<String> {
        // Unknown or already connected tabs return the selection unchanged.
        if (tab !in tabs || tab in connected) return selected
        // At MAX_TABS, take() drops the tab just appended, so a 21st pick does nothing.
        val next = if (tab in selected) selected - tab else (selected + tab).take(MAX_TABS)
        // The result follows the order of tabs, whatever the click order.
        return tabs.filter { it in next }
    }

    /** True when something is selected and every selected worksheet has a valid mapping. */
    fun allValid(selected: List<String>, mappings: Map<String, Mapping>): Boolean =
        selected.isNotEmpty() && selected.all { mappings[it]?.let(MappingLogic::isValid) == true }

    /** The first selected tab that does not map to a lead, for naming in a message. */
    fun firstInvalid(selected: List<String>, mappings: Map<String, Mapping>): String? =
        selected.firstOrNull { mappings[it]?.let(MappingLogic::isValid) != true }

    /**
     * A short label for a pipeline's sources, e.g. "Leads +2 more sheets" or "Leads · 3 worksheets".
     * A pipeline with nothing connected reports nothing rather than "0 worksheets".
     */
    fun summary(connections: List<ProjectConnection>): String? {
        if (connections.isEmpty()) return null
        // Connections are counted by spreadsheet name, so two spreadsheets with the same name
        // count as one.
        val sheets = connections.map { it.spreadsheetName }.distinct()
        val first = sheets.first()
        return when {
            // For example, three distinct sheets give "Leads +2 more sheets", where "Leads" is the
            // first connection's spreadsheet.
            sheets.size > 1 -> "$first +${sheets.size - 1} more sheet${if (sheets.size - 1 == 1) "" else "s"}"
            connections.size == 1 -> "$first · ${connections[0].tab}"
            else -> "$first · ${connections.size} worksheets"
        }
    }

    /** Names joined the way prose joins them: "A", "A and B", "A, B and C". */
    fun joinNames(names: List<String>): String = when (names.size) {
        0 -> ""
        1 -> names[0]
        else -> names.dropLast(1).joinToString(", ") + " and " + names.last()
    }
}
