/*
 * Keeps reminders, alarm bookkeeping and the reminder settings in one private SharedPreferences
 * file, each exposed as a property. Every getter reads storage afresh and every setter writes back
 * with apply. Lists and id→Long maps are stored as JSON strings and id sets as string sets.
 * Missing or malformed data reads as defaults or empty values instead of throwing. To change a
 * value, callers read it, alter a copy and assign the whole value back, so two threads doing this
 * at once can lose an update.
 */
package com.talvevia.app.reminders

import android.content.Context
import android.content.SharedPreferences
import com.talvevia.app.data.LocalReminder
import com.talvevia.app.data.ReminderMode
import com.talvevia.app.data.ReminderSettings
import com.talvevia.app.data.VoiceLang
import org.json.JSONObject

/**
 * SharedPreferences-backed storage for reminders, their alarm state and the reminder settings.
 */
class ReminderStore(ctx: Context) {
    private val sp = ctx.applicationContext.getSharedPreferences("talvevia_reminders", Context.MODE_PRIVATE)

    /**
     * A missing or unknown mode or lang name falls back to Normal or Hinglish, and enabled
     * defaults to true.
     */
    var settings: ReminderSettings
        get() = ReminderSettings(
            enabled = sp.getBoolean("on", true),
            mode = runCatching { ReminderMode.valueOf(sp.getString("mode", null) ?: "") }.getOrDefault(ReminderMode.Normal),
            lang = runCatching { VoiceLang.valueOf(sp.getString("lang", null) ?: "") }.getOrDefault(VoiceLang.Hinglish),
        )
        set(v) {
            sp.edit().putBoolean("on", v.enabled).putString("mode", v.mode.name).putString("lang", v.lang.name).apply()
        }

    var reminders: List<LocalReminder>
        get() = LocalReminder.listFromJson(sp.getString("list", null))
        set(v) = sp.edit().putString("list", LocalReminder.listToJson(v)).apply()

    /** id -1 stands for the test reminder. */
    fun find(id: Int): LocalReminder? =
        if (id == LocalReminder.TEST_ID) test else reminders.firstOrNull { it.id == id }

    /**
     * A stored value that fails to parse reads as null, and assigning null clears the stored
     * entry.
     */
    var test: LocalReminder?
        get() = sp.getString("test", null)?.let { runCatching { LocalReminder.fromJson(JSONObject(it)) }.getOrNull() }
        set(v) = sp.edit().putString("test", v?.toJson()?.toString()).apply()

    /**
     * This map, snoozed and pendingMove share the JSON encoding of ints and fromInts.
     */
    var rang: Map<Int, Long>
        get() = ints(sp.getString("rang", null))
        set(v) = sp.edit().putString("rang", fromInts(v)).apply()

    var snoozed: Map<Int, Long>
        get() = ints(sp.getString("snoozed", null))
        set(v) = sp.edit().putString("snoozed", fromInts(v)).apply()

    /**
     * Stored entries that are not integers are dropped when read.
     */
    var pendingDone: Set<Int>
        get() = sp.getStringSet("pending_done", emptySet())?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()
        set(v) = sp.edit().putStringSet("pending_done", v.map { it.toString() }.toSet()).apply()

    var pendingMove: Map<Int, Long>
        get() = ints(sp.getString("pending_move", null))
        set(v) = sp.edit().putString("pending_move", fromInts(v)).apply()

    var scheduled: Set<Int>
        get() = sp.getStringSet("scheduled", emptySet())?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()
        set(v) = sp.edit().putStringSet("scheduled", v.map { it.toString() }.toSet()).apply()

    /** First name + when it was set. */
    var firstName: String
        get() = sp.getString("first_name", "") ?: ""
        set(v) = sp.edit().putString("first_name", v).apply()
    var firstNameAt: Long
        get() = sp.getLong("first_name_at", 0)
        set(v) = sp.edit().putLong("first_name_at", v).apply()

    /** null when never stored; setting null removes the value. */
    var toldServer: Boolean?
        get() = if (sp.contains("told")) sp.getBoolean("told", false) else null
        set(v) { val e = sp.edit(); if (v == null) e.remove("told") else e.putBoolean("told", v); e.apply() }

    /** Clears everything stored here except the settings. */
    fun clear() {
        // Settings are read before the wipe and written back after it, so they survive clear.
        val keep = settings
        sp.edit().clear().apply()
        settings = keep
    }

    /**
     * Keys that are not integers are skipped, so {"3":42,"x":5} reads as {3=42}. Null, invalid
     * JSON or a non-numeric value for an integer key gives an empty map.
     */
    private fun ints(s: String?): Map<Int, Long> = runCatching {
        val o = JSONObject(s ?: "{}")
        o.keys().asSequence().mapNotNull { k -> k.toIntOrNull()?.let { it to o.getLong(k) } }.toMap()
    }.getOrDefault(emptyMap())

    /**
     * This is the inverse of ints, so {3=42} is written as {"3":42}.
     */
    private fun fromInts(m: Map<Int, Long>): String =
        JSONObject().apply { m.forEach { (k, v) -> put(k.toString(), v) } }.toString()
}
