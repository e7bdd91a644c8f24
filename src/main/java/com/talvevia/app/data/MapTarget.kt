/*
 * Closed set of targets: Detail, a Field by key, a Custom column id, or None.
 */
package com.talvevia.app.data

sealed interface MapTarget {
    data object Detail : MapTarget
    data class Field(val key: String) : MapTarget
    data class Custom(val columnId: Int) : MapTarget
    data object None : MapTarget
}
