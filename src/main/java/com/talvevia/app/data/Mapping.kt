/*
 * Records which sheet column index feeds each core lead field, which other columns are imported as
 * extras, and which columns route to custom column ids, and round-trips that through JSON. toJson
 * writes a shape that from reads back: core keys at the top level, an "extra" array and a "custom"
 * object keyed by stringified ids.
 */
package com.talvevia.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * How sheet columns feed a lead.
 * Each FIELD is column index or null; EXTRA holds further imported column indices.
 */
data class Mapping(
    val fields: Map<String, Int?>,            // core keys only: name/phone/email/…
    val extra: Set<Int>,
    val custom: Map<Int, Int> = emptyMap(),   // columnId → mapped column index
) {
    fun toJson(): JSONObject = JSONObject().apply {
        // Unmapped keys are written as JSON null, so every core key is always present.
        FIELD_KEYS.forEach { (k, _) -> put(k, fields[k] ?: JSONObject.NULL) }
        put("extra", JSONArray(extra.sorted()))
        put("custom", JSONObject().apply { custom.forEach { (id, col) -> put(id.toString(), col) } })
    }

    companion object {
        val FIELD_KEYS = listOf(
            "name" to "Name", "phone" to "Phone", "email" to "Email",
            "source" to "Source", "city" to "City", "created" to "Date added",
        )
        val EMPTY = Mapping(FIELD_KEYS.associate { it.first to null }, emptySet())

        fun from(o: JSONObject): Mapping {
            val ext = o.optJSONArray("extra")
            val customObj = o.optJSONObject("custom")
            return Mapping(
                FIELD_KEYS.associate { (k, _) -> k to intOrNull(o, k) },
                (0 until (ext?.length() ?: 0)).map { ext!!.getInt(it) }.toSet(),
                buildMap {
                    // Keys that are not integers are skipped, and optInt turns a non-numeric value
                    // into 0.
                    customObj?.keys()?.forEach { k -> k.toIntOrNull()?.let { put(it, customObj.optInt(k)) } }
                },
            )
        }
    }
}
