package com.talvevia.app.data

/**
 * Visual pipeline editing. The user reorders, enables / disables and creates
 * statuses in the manage-sheet.
 *
 * This object holds the rules. They are kept pure: list in, list out.
 *
 * Keys of statuses the user has added but not yet saved carry [TEMP_PREFIX].
 */
object PipelineEditor {

    /** Prefix marking a status that has been added locally but not saved yet. */
    const val TEMP_PREFIX = "~new"

    /** A pipeline never grows past this. */
    const val MAX_STATUSES = 20

    /** Longest a label may be. */
    const val MAX_LABEL = 24

    /** True for a status the user has added in this session and not yet saved. */
    fun isUnsaved(key: String) = key.startsWith(TEMP_PREFIX)

    /**
     * Enabled statuses first, in their work order, then those that are off.
     */
    fun normalize(list: List<Status>): List<Status> =
        list.filter { it.enabled } + list.filter { !it.enabled }

    fun enabled(list: List<Status>) = list.filter { it.enabled }
    fun available(list: List<Status>) = list.filter { !it.enabled }

    /**
     * Turns a status on or off. Refuses to turn off the last one enabled,
     * since a pipeline with no columns has nothing to put a lead in.
     *
     * The changed status is placed after the enabled statuses and before the
     * disabled group, whichever way it was switched.
     */
    fun setEnabled(list: List<Status>, key: String, on: Boolean): List<Status> {
        val target = list.find { it.key == key } ?: return list
        if (target.enabled == on) return list
        // Turning off the only enabled status leaves the list unchanged.
        if (!on && enabled(list).size <= 1) return list
        val rest = list.filter { it.key != key }
        // The switched status goes to the end of the enabled group, so [A on, B on, C off] with A
        // turned off becomes [B, A off, C].
        val reEnabled = rest.filter { it.enabled } + target.copy(enabled = on)
        return reEnabled + rest.filter { !it.enabled }
    }

    /**
     * Moves an enabled status up or down the work order by [delta] places,
     * e.g. -1 to move up, +1 to move down. Out-of-range moves leave the list unchanged.
     */
    fun move(list: List<Status>, key: String, delta: Int): List<Status> {
        val on = enabled(list).toMutableList()
        val index = on.indexOfFirst { it.key == key }
        val target = index + delta
        // A negative index means the key is missing or off, so only enabled statuses move.
        if (index < 0 || target !in on.indices) return list
        val moved = on[index]
        // Swaps the two entries. With delta 2, A in [A, B, C] gives [C, B, A], not [B, C, A].
        on[index] = on[target]
        on[target] = moved
        // Disabled statuses keep their order after the enabled ones.
        return on + available(list)
    }

    fun rename(list: List<Status>, key: String, label: String): List<Status> =
        list.map { if (it.key == key) it.copy(label = label) else it }

    fun recolor(list: List<Status>, key: String, color: String): List<Status> =
        list.map { if (it.key == key) it.copy(color = color) else it }

    /**
     * A status can be removed only if it is one the user added, and never
     * when it is the last one enabled.
     */
    fun canRemove(list: List<Status>, key: String): Boolean {
        val target = list.find { it.key == key } ?: return false
        // A disabled custom status can always be removed.
        return target.custom && (!target.enabled || enabled(list).size > 1)
    }

    fun remove(list: List<Status>, key: String): List<Status> =
        if (canRemove(list, key)) list.filter { it.key != key } else list

    /**
     * The inline guard for creating a status. Returns the problem to show,
     * or null when the label can be added.
     */
    fun validateNew(list: List<Status>, label: String): String? {
        val clean = label.trim()
        return when {
            clean.isEmpty() -> "Enter a status name"
            clean.length > MAX_LABEL -> "Keep it under $MAX_LABEL characters"
            list.any { it.label.equals(clean, ignoreCase = true) } ->
                "You already have a status called \"$clean\""
            // The size limit is checked last, so a label problem is reported first.
            list.size >= MAX_STATUSES -> "A pipeline can have at most $MAX_STATUSES statuses"
            else -> null
        }
    }

    /** Adds a new status, enabled and placed at the end of the enabled group. */
    fun add(list: List<Status>, label: String, color: String): List<Status> {
        // An invalid label makes this a no-op, so callers should show validateNew's message first.
        if (validateNew(list, label) != null) return list
        // Takes the lowest free temporary key: if ~new1 exists, the new key is ~new2.
        val key = generateSequence(1) { it + 1 }
            .map { "$TEMP_PREFIX$it" }
            .first { candidate -> list.none { it.key == candidate } }
        val added = Status(key, label.trim(), color, enabled = true, custom = true)
        // Before the disabled group.
        val on = enabled(list) + added
        return on + available(list)
    }

    /**
     * Checks the whole pipeline before saving. Returns the first problem it
     * finds, or null.
     */
    fun validate(list: List<Status>): String? {
        if (enabled(list).isEmpty()) return "Keep at least one status on"
        // Trimmed and lowercased, so "Won" and " won " count as the same name.
        val labels = list.map { it.label.trim().lowercase() }
        if (labels.any { it.isEmpty() }) return "Status names can't be empty"
        if (list.any { it.label.trim().length > MAX_LABEL })
            return "Keep status names under $MAX_LABEL characters"
        if (labels.size != labels.toSet().size) return "Two statuses have the same name"
        if (list.size > MAX_STATUSES) return "A pipeline can have at most $MAX_STATUSES statuses"
        return null
    }
}
