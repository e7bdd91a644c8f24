package com.talvevia.app.data

/**
 * Pure rules for editing a project's Custom columns.
 */
object ColumnsEditor {

    /** Hard cap on columns per project. */
    const val MAX_COLUMNS = 40

    /** Longest allowed label. */
    const val MAX_LABEL = 40

    /**
     * Why a new column label can't be added, or null if it's valid. Checked against
     * the current [list] so each label stays unique within the project.
     */
    fun validateNew(list: List<CustomColumn>, label: String): String? {
        val name = label.trim()
        return when {
            name.isEmpty() -> "Enter a column name"
            name.length > MAX_LABEL -> "Keep it under 40 characters"
            // Case-insensitive, so "Phone" blocks "phone".
            list.any { it.label.equals(name, ignoreCase = true) } ->
                "You already have a column called \"$name\""
            // Checked last, so name problems are reported first; >= because one more column is
            // being added.
            list.size >= MAX_COLUMNS -> "You can add up to 40 columns"
            else -> null
        }
    }

    /** Append a new column (non-positive [CustomColumn.id] = new). No-op if invalid. */
    fun add(list: List<CustomColumn>, label: String): List<CustomColumn> {
        if (validateNew(list, label) != null) return list
        // Ids count down below zero and every existing id, so unsaved columns never collide: [3,
        // -2] gives -3; [3, 7] or an empty list gives -1.
        val id = (list.minOfOrNull { it.id }?.coerceAtMost(0) ?: 0) - 1
        return list + CustomColumn(id = id, label = label.trim())
    }

    fun remove(list: List<CustomColumn>, id: Int): List<CustomColumn> =
        list.filterNot { it.id == id }

    /**
     * No checks here; validate catches bad labels before saving.
     */
    fun rename(list: List<CustomColumn>, id: Int, label: String): List<CustomColumn> =
        list.map { if (it.id == id) it.copy(label = label) else it }

    /** Move a column up (delta = -1) or down (delta = +1); no-op at the ends. */
    fun move(list: List<CustomColumn>, id: Int, delta: Int): List<CustomColumn> {
        val from = list.indexOfFirst { it.id == id }
        val to = from + delta
        if (from < 0 || to < 0 || to >= list.size) return list
        return list.toMutableList().also {
            // Swap, not shift: a delta beyond ±1 exchanges two distant columns.
            val tmp = it[to]; it[to] = it[from]; it[from] = tmp
        }
    }

    /** How many more columns can be added. */
    fun remaining(list: List<CustomColumn>): Int = (MAX_COLUMNS - list.size).coerceAtLeast(0)

    /**
     * Whole-list validation before saving: cap, non-empty labels, label length and
     * distinct labels. Returns the first problem, or null if the list is saveable.
     */
    fun validate(list: List<CustomColumn>): String? {
        if (list.size > MAX_COLUMNS) return "You can add up to 40 columns"
        if (list.any { it.label.trim().isEmpty() }) return "Column names can't be empty"
        if (list.any { it.label.trim().length > MAX_LABEL }) return "Keep column names under 40 characters"
        val names = list.map { it.label.trim().lowercase() }
        // Labels are compared trimmed and lowercased, so "Email" and " email " clash.
        if (names.size != names.toSet().size) return "Two columns have the same name"
        return null
    }
}
