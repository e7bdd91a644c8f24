package com.talvevia.app.data

import android.content.Context
import android.content.SharedPreferences
import java.time.DayOfWeek

/**
 * Small persistence layer over SharedPreferences.
 */
class Prefs(context: Context) {
    /**
     * All values live in one private "talvevia" file. Writes use apply(), so a read right after a
     * set sees the new value before it reaches disk.
     */
    private val sp: SharedPreferences = context.getSharedPreferences("talvevia", Context.MODE_PRIVATE)

    /**
     * Reads null when absent; assigning null removes the stored key.
     */
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    var pushToken: String?
        get() = sp.getString("push_token", null)
        set(v) = sp.edit().putString("push_token", v).apply()

    /** Serialized project usage, for smart ordering. */
    var projectUsage: String?
        get() = sp.getString("project_usage", null)
        set(v) = sp.edit().putString("project_usage", v).apply()

    /** Country code (digits, no +), e.g. "91". */
    var countryCode: String
        get() = sp.getString("country_code", "91") ?: "91"
        set(v) = sp.edit().putString("country_code", v).apply()

    // ---- Call assist ----
    var callSettings: CallSettings
        get() = CallSettings(
            enabled = sp.getBoolean("call_log_on", false),
            askAfterLeadCalls = sp.getBoolean("call_ask_note", true),
            offerNewNumbers = sp.getBoolean("call_offer_new", true),
            skipContacts = sp.getBoolean("call_skip_contacts", true),
            callerId = sp.getBoolean("call_caller_id", true),
        )
        set(v) = sp.edit()
            .putBoolean("call_log_on", v.enabled)
            .putBoolean("call_ask_note", v.askAfterLeadCalls)
            .putBoolean("call_offer_new", v.offerNewNumbers)
            .putBoolean("call_skip_contacts", v.skipContacts)
            .putBoolean("call_caller_id", v.callerId)
            .apply()

    /** Numbers the user chose to ignore. */
    var ignoredNumbers: Set<String>
        get() = sp.getStringSet("call_ignored", emptySet()) ?: emptySet()
        set(v) = sp.edit().putStringSet("call_ignored", v).apply()

    /** Newest call already handled (ms). */
    var lastCallHandledMs: Long
        get() = sp.getLong("call_last_handled", 0L)
        set(v) = sp.edit().putLong("call_last_handled", v).apply()

    /** idle | ringing | offhook */
    var callPhase: String
        get() = sp.getString("call_phase", "idle") ?: "idle"
        set(v) = sp.edit().putString("call_phase", v).apply()
    /**
     * Reads 0 until first set.
     */
    var offhookAtMs: Long
        get() = sp.getLong("call_offhook_at", 0L)
        set(v) = sp.edit().putLong("call_offhook_at", v).apply()

    /** A call placed from the app itself: Pair(leadId, placedAtMs), stored as "id|ms". */
    var appCall: Pair<Int, Long>?
        get() {
            // A missing record or unparsable lead id yields null, dropping the whole call.
            val raw = sp.getString("call_from_app", null) ?: return null
            val p = raw.split('|')
            val id = p.getOrNull(0)?.toIntOrNull() ?: return null
            // A missing or bad time keeps the call with time 0 rather than discarding it. For
            // example, "42|1500" gives (42, 1500), and "42" gives (42, 0).
            val at = p.getOrNull(1)?.toLongOrNull() ?: 0L
            return id to at
        }
        set(v) = sp.edit().putString("call_from_app", v?.let { "${it.first}|${it.second}" }).apply()

    /** Project the post-call dialog logged to last. */
    var lastCallProject: Int
        get() = sp.getInt("call_last_project", 0)
        set(v) = sp.edit().putInt("call_last_project", v).apply()

    /** Last dragged Y of the caller card; -1 = not placed yet. */
    var callerCardY: Int
        get() = sp.getInt("call_card_y", -1)
        set(v) = sp.edit().putInt("call_card_y", v).apply()

    // ---- Chat bubble ----
    var chatBubble: ChatBubbleSettings
        get() = ChatBubbleSettings(
            enabled = sp.getBoolean("wa_on", false),
            logSends = sp.getBoolean("wa_log_sends", true),
            workHoursOnly = sp.getBoolean("wa_work_only", false),
            workStart = sp.getInt("wa_work_start", 9 * 60),
            workEnd = sp.getInt("wa_work_end", 20 * 60),
            workDays = sp.getString("wa_work_days", null)
                ?.split(',')?.mapNotNull { it.toIntOrNull()?.let(DayOfWeek::of) }?.toSet()
                ?: ChatBubbleSettings().workDays,
        )
        set(v) = sp.edit()
            .putBoolean("wa_on", v.enabled)
            .putBoolean("wa_log_sends", v.logSends)
            .putBoolean("wa_work_only", v.workHoursOnly)
            .putInt("wa_work_start", v.workStart)
            .putInt("wa_work_end", v.workEnd)
            .putString("wa_work_days", v.workDays.joinToString(",") { it.value.toString() })
            .apply()

    /** Last dragged Y of the bubble (px); -1 = not placed yet. */
    var chatBubbleY: Int
        get() = sp.getInt("wa_bubble_y", -1)
        set(v) = sp.edit().putInt("wa_bubble_y", v).apply()

    /** Chat titles currently hidden. */
    var hiddenChats: Set<String>
        get() = sp.getStringSet("wa_hidden", emptySet()) ?: emptySet()
        set(v) = sp.edit().putStringSet("wa_hidden", v).apply()

    /** Time (ms) a send was last logged for this lead; null if never. */
    fun lastSendLogged(leadId: Int): Long? {
        // 0 is the stored default, so a time of 0 or below reads back as never logged.
        val v = sp.getLong("wa_sent_$leadId", 0L)
        return if (v > 0) v else null
    }
    /**
     * Stored under one key per lead id, so each lead keeps only its latest send time.
     */
    fun setSendLogged(leadId: Int, atMs: Long) =
        sp.edit().putLong("wa_sent_$leadId", atMs).apply()
}
