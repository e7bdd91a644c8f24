/*
 * Reads org.json values into nullable Kotlin values and lists, where a missing or JSON-null key
 * becomes null and a null array becomes an empty list, and turns status keys into display labels.
 */
package com.talvevia.app.data

import org.json.JSONArray
import org.json.JSONObject

/** Palette of colour names for status labels. */
val STATUS_COLORS = listOf(
    "blue", "orange", "purple", "pink", "green",
    "grey", "teal", "yellow", "red", "indigo",
)

/**
 * Missing, JSON-null or empty-string values all give null.
 */
fun JSONObject.str(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

/**
 * A present non-numeric value still gives 0, from optInt.
 */
fun JSONObject.intOrNull(key: String): Int? =
    if (isNull(key)) null else optInt(key)

fun JSONObject.longOrNull(key: String): Long? =
    if (isNull(key)) null else optLong(key)

/**
 * Each element must be an object, since getJSONObject throws otherwise.
 */
fun <T> JSONArray?.objects(transform: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    return (0 until length()).map { transform(getJSONObject(it)) }
}

fun JSONArray?.ints(): List<Int> {
    if (this == null) return emptyList()
    return (0 until length()).map { getInt(it) }
}

fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { getString(it) }
}

/**
 * Example: "in_progress" becomes "In progress".
 */
fun statusLabel(key: String): String = key.replace('_', ' ')
    .replaceFirstChar { it.uppercase() }

/** Non-extension forms of the readers above, as the parsers call them. */
@JvmName("strOf") fun str(o: JSONObject, key: String): String? = o.str(key)

/**
 * JvmName keeps these from clashing with the extensions, which compile to the same JVM signatures.
 */
@JvmName("intOrNullOf") fun intOrNull(o: JSONObject, key: String): Int? = o.intOrNull(key)

@JvmName("longOrNullOf") fun longOrNull(o: JSONObject, key: String): Long? = o.longOrNull(key)

@JvmName("objectsOf") fun <T> objects(arr: JSONArray?, transform: (JSONObject) -> T): List<T> = arr.objects(transform)

@JvmName("intsOf") fun ints(arr: JSONArray?): List<Int> = arr.ints()

@JvmName("stringsOf") fun strings(arr: JSONArray?): List<String> = arr.strings()
