/*
 * Stores a device-side reminder as JSON and reads it back. toJson writes each field under a
 * snake_case key, and fromJson reverses it. The list helpers apply these per item through a JSON
 * array string.
 */
package com.talvevia.app.data

import org.json.JSONArray
import org.json.JSONObject

/** Reminder kept on the device and stored as JSON. */
data class LocalReminder(
    val id: Int, val leadId: Int, val leadName: String, val phone: String?,
    val text: String, val at: Long,
    val status: String? = null, val project: String? = null, val city: String? = null,
    val lastNote: String? = null, val lastTalk: String? = null,
) {
    /**
     * Nulls are written as JSONObject.NULL so the key stays present and fromJson's isNull check
     * turns it back into null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("lead_id", leadId).put("lead_name", leadName)
        .put("phone", phone ?: JSONObject.NULL).put("text", text).put("at", at)
        .put("status", status ?: JSONObject.NULL).put("project", project ?: JSONObject.NULL)
        .put("city", city ?: JSONObject.NULL).put("last_note", lastNote ?: JSONObject.NULL)
        .put("last_talk", lastTalk ?: JSONObject.NULL)

    companion object {
        const val TEST_ID = -1
        // Missing id, lead_id, lead_name or at throws. Optional strings become null when absent,
        // null or empty, so an empty string does not survive the round trip.
        fun fromJson(o: JSONObject) = LocalReminder(
            o.getInt("id"), o.getInt("lead_id"), o.getString("lead_name"),
            if (o.isNull("phone")) null else o.optString("phone").ifEmpty { null },
            o.optString("text"), o.getLong("at"),
            if (o.isNull("status")) null else o.optString("status").ifEmpty { null },
            if (o.isNull("project")) null else o.optString("project").ifEmpty { null },
            if (o.isNull("city")) null else o.optString("city").ifEmpty { null },
            if (o.isNull("last_note")) null else o.optString("last_note").ifEmpty { null },
            if (o.isNull("last_talk")) null else o.optString("last_talk").ifEmpty { null },
        )
        fun listToJson(list: List<LocalReminder>): String =
            JSONArray().apply { list.forEach { put(it.toJson()) } }.toString()

        // Null or malformed input gives an empty list. A bad element is dropped alone: three
        // entries with one lacking "at" yield two reminders.
        fun listFromJson(s: String?): List<LocalReminder> = runCatching {
            val a = JSONArray(s ?: "[]")
            (0 until a.length()).mapNotNull { runCatching { fromJson(a.getJSONObject(it)) }.getOrNull() }
        }.getOrDefault(emptyList())
    }
}
