package com.talvevia.app.data

/**
 * Pure mapping rules. A single source column maps to exactly ONE target:
 * assigning it evicts any previous claim (see [assign]); lookups check Core Fields
 * first, then Custom Columns, then Lead details (see [targetOf]).
 */
object MappingLogic {

    /** Where the column at [index] currently lands (single, unambiguous answer). */
    fun targetOf(m: Mapping, index: Int): MapTarget {
        // Order matters only if a loaded mapping holds duplicate claims: a core field wins over a
        // custom column, which wins over details.
        m.fields.entries.firstOrNull { it.value == index }?.let { return MapTarget.Field(it.key) }
        m.custom.entries.firstOrNull { it.value == index }?.let { return MapTarget.Custom(it.key) }
        return if (index in m.extra) MapTarget.Detail else MapTarget.None
    }

    /** Assign [index] to [target], evicting any duplicate claims from every other slot. */
    fun assign(m: Mapping, index: Int, target: MapTarget): Mapping {
        // Clear the column from every slot first so it ends up in at most one; assigning None
        // therefore just unassigns it.
        var fields = m.fields.mapValues { (_, v) -> if (v == index) null else v }
        var custom = m.custom.filterValues { it != index }
        var extra = m.extra - index
        when (target) {
            MapTarget.None -> Unit
            MapTarget.Detail -> extra = extra + index
            is MapTarget.Field -> fields = fields + (target.key to index)
            is MapTarget.Custom -> custom = custom + (target.columnId to index)
        }
        return Mapping(fields, extra, custom)
    }

    /** The column currently occupying [target], or null if empty (None/Detail are never "used"). */
    fun usedBy(m: Mapping, target: MapTarget): Int? = when (target) {
        is MapTarget.Field -> m.fields[target.key]
        is MapTarget.Custom -> m.custom[target.columnId]
        // Details hold many columns and None holds none, so neither has a single occupant.
        MapTarget.Detail, MapTarget.None -> null
    }

    /** A Leads schema needs at least one identifying column. */
    fun isValid(m: Mapping): Boolean =
        m.fields["name"] != null || m.fields["phone"] != null || m.fields["email"] != null

    /** How many columns are imported. */
    fun importedCount(m: Mapping): Int =
        m.fields.values.count { it != null } + m.custom.size + m.extra.size

    /** Drop custom routes whose column no longer exists. */
    fun pruneCustom(m: Mapping, existingIds: Set<Int>): Mapping =
        m.copy(custom = m.custom.filterKeys { it in existingIds })

    /**
     * Unknown keys fall back to the key itself, so "foo" gives "foo".
     */
    fun fieldLabel(key: String): String =
        Mapping.FIELD_KEYS.firstOrNull { it.first == key }?.second ?: key
}
