/*
 * Models the saved settings and delivery state that are read from a JSON object. from() fills
 * every field and uses defaults for missing keys. toJson() writes back only the editable settings
 * and leaves out the counts, errors and recommendations. The helper functions derive the event
 * name lists from the step and recommended maps.
 */
package com.talvevia.app.data

import org.json.JSONObject

/**
 * Step events are listed in the map's insertion order, so sendNew true with a blank newEvent and
 * steps {a: Purchase} gives [Lead, Purchase].
 */
data class CapiStatus(
    val enabled: Boolean,
    val source: String,
    val datasetId: String,
    val datasetName: String?,
    val facebookName: String?,
    val steps: Map<String, String>,
    val sendNew: Boolean,
    val newEvent: String,
    val testCode: String,
    val shareEmail: Boolean,
    val sharePhone: Boolean,
    val othersUnset: Int,
    val lastOkAt: Long?,
    val lastError: String?,
    val sent: Int,
    val pending: Int,
    val recommended: Map<String, String>
) {
    /**
     * from() turns a missing dataset_id into an empty string, so a fresh status reads as not
     * saved.
     */
    val saved: Boolean get() = datasetId.isNotEmpty()

    /** Names of the events that will be sent: the new-lead event (if on) plus the step events. */
    fun eventNames(): List<String> =
        (if (sendNew) listOf(newEvent.ifBlank { "Lead" }) else emptyList()) + steps.values

    /** Lead plus the recommended events. */
    fun recommendedNames(): List<String> = listOf("Lead") + recommended.values

    /** The settings as a JSON object, with the given enabled flag. */
    fun toJson(enabled: Boolean): JSONObject = JSONObject()
        .put("enabled", enabled)
        .put("source", source)
        .put("dataset_id", datasetId)
        .put("dataset_name", datasetName ?: "")
        .put("steps", JSONObject(steps))
        .put("send_new", sendNew)
        .put("new_event", newEvent)
        .put("test_code", testCode)
        .put("share_email", shareEmail)
        .put("share_phone", sharePhone)

    companion object {
        // Copies a JSON object's entries into an insertion-ordered string map; a null object
        // yields an empty map rather than failing.
        private fun JSONObject?.map(): Map<String, String> {
            val m = mutableMapOf<String, String>()
            // Each value goes through optString, so non-string values are stored as their string
            // form.
            if (this != null) keys()?.forEach { m[it] = optString(it) }
            return m
        }

        // Missing keys get defaults: source token, sendNew and both share flags true, newEvent
        // Lead, othersUnset 0.
        fun from(o: JSONObject): CapiStatus {
            // The sent and pending counts live in a nested counts object; when it is absent, both
            // fall back to 0.
            val counts = o.optJSONObject("counts")
            return CapiStatus(
                enabled = o.optBoolean("enabled"),
                source = o.optString("source", "token"),
                datasetId = o.optString("dataset_id"),
                datasetName = o.str("dataset_name"),
                facebookName = o.optJSONObject("facebook")?.str("name"),
                steps = o.optJSONObject("steps").map(),
                sendNew = o.optBoolean("send_new", true),
                newEvent = o.optString("new_event", "Lead"),
                testCode = o.optString("test_code"),
                shareEmail = o.optBoolean("share_email", true),
                sharePhone = o.optBoolean("share_phone", true),
                othersUnset = o.optInt("others_unset"),
                lastOkAt = o.longOrNull("last_ok_at"),
                lastError = o.str("last_error"),
                sent = counts?.optInt("sent") ?: 0,
                pending = counts?.optInt("pending") ?: 0,
                recommended = o.optJSONObject("recommended").map()
            )
        }
    }
}
