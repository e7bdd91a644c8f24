package com.talvevia.app.data

import org.json.JSONObject

class Api {

    companion object {
        /** Колбэк на изменение напоминаний. */
        @Volatile
        var onRemindersChanged: (() -> Unit)? = null

        /** Меняет ли запрос напоминания: не-GET к /reminders или тело с remind_at. */
        fun touchesReminders(method: String, path: String, body: JSONObject?): Boolean =
            method != "GET" && (path.contains("/reminders") || (body?.has("remind_at") == true))
    }

    suspend fun addNote(leadId: Int, body: String, important: Boolean = false): Note {
        // The cast throws if call returns anything but a JSONObject. getJSONObject throws if
        // "note" is absent.
        val r = call("POST", "/api/leads/$leadId/notes",
            JSONObject().put("body", body).put("important", important)) as JSONObject
        return Note.from(r.getJSONObject("note"))
    }

    /** Пометить/снять «⭐ важное». */
    suspend fun setNoteImportant(noteId: Int, important: Boolean): Note {
        val r = call("PATCH", "/api/notes/$noteId",
            JSONObject().put("important", important)) as JSONObject
        return Note.from(r.getJSONObject("note"))
    }

    suspend fun addReminder(leadId: Int, remindAtSec: Long, text: String) {
        // The /reminders path alone makes touchesReminders true, whatever the body holds.
        call("POST", "/api/leads/$leadId/reminders",
            JSONObject().put("remind_at", remindAtSec).put("text", text))
    }

    suspend fun addVisit(leadId: Int, form: VisitForm, moveStatus: Boolean = true): VisitSaved {
        // move_status is put after toJson, so it replaces any key of that name from the form.
        val body = form.toJson().put("move_status", moveStatus)
        return VisitSaved.from(call("POST", "/api/leads/$leadId/visits", body) as JSONObject)
    }

    suspend fun updateVisit(id: Int, body: JSONObject): VisitSaved =
        VisitSaved.from(call("PATCH", "/api/visits/$id", body) as JSONObject)

    /** Календарь за период from..to; user и types — необязательные фильтры. */
    suspend fun calendar(from: Long, to: Long, user: String? = null, types: String? = null): CalendarData {
        // Only user and types pass through enc, since from and to are numbers. With both filters
        // null the query is just from and to.
        val q = "from=$from&to=$to" +
            (if (user == null) "" else "&user=${enc(user)}") +
            (if (types == null) "" else "&types=${enc(types)}")
        return CalendarData.from(call("GET", "/api/calendar?$q") as JSONObject)
    }

    /** Записать результат прозвона вручную. */
    suspend fun logCall(leadId: Int, outcome: CallOutcome, note: String = "", status: String? = null, remindAt: Long? = null): LeadDetail {
        val body = JSONObject().put("outcome", outcome.key)
        // A blank note is left out of the body entirely, and other notes go trimmed. A null status
        // or remindAt likewise omits its key.
        if (note.isNotBlank()) body.put("note", note.trim())
        if (status != null) body.put("status", status)
        // With remind_at present, touchesReminders counts this POST as a reminder change even
        // though the path has no /reminders.
        if (remindAt != null) body.put("remind_at", remindAt)
        return LeadDetail.from(call("POST", "/api/leads/$leadId/calls", body) as JSONObject)
    }

    /** Авто-запись завершённого звонка (auto = true); key уходит как call_key.
     *  Возвращает call_id. */
    suspend fun logPhoneCall(leadId: Int, outcome: CallOutcome, direction: String, duration: Int,
                             key: String, note: String = "", status: String? = null,
                             remindAt: Long? = null): Int {
        val body = JSONObject()
            .put("outcome", outcome.key).put("direction", direction)
            .put("duration", duration).put("auto", true).put("call_key", key)
        if (note.isNotBlank()) body.put("note", note.trim())
        if (status != null) body.put("status", status)
        if (remindAt != null) body.put("remind_at", remindAt)
        val r = call("POST", "/api/leads/$leadId/calls", body) as JSONObject
        // A response without call_id yields 0, so 0 stands for "no id returned".
        return r.optInt("call_id", 0)
    }

    /** Дополнить запись звонка: заметка, статус, напоминание. */
    suspend fun updateCall(callId: Int, note: String, status: String?, remindAt: Long?): LeadDetail {
        // The note is always sent, trimmed, so blank input goes as an empty string. logCall leaves
        // a blank note out instead.
        val body = JSONObject().put("note", note.trim())
        if (status != null) body.put("status", status)
        if (remindAt != null) body.put("remind_at", remindAt)
        return LeadDetail.from(call("PATCH", "/api/calls/$callId", body) as JSONObject)
    }

    // ───── Отчёты по сотруднику ─────

    /** Отчёт по одному сотруднику за from..to; utc_offset — смещение в минутах. */
    suspend fun memberReport(userId: Int, from: Long, to: Long, utcOffsetMinutes: Int): MemberReport {
        val q = "from=$from&to=$to&utc_offset=$utcOffsetMinutes"
        return MemberReport.from(call("GET", "/api/team/$userId/report?$q") as JSONObject)
    }

    // ───── Телефонная база ─────

    /** Поиск лида по номеру телефона. */
    suspend fun lookupNumber(phone: String, detail: Boolean = false): NumberLookup {
        // detail=1 is appended only when detail is true. False sends no parameter at all.
        val q = "phone=${enc(phone)}" + if (detail) "&detail=1" else ""
        return NumberLookup.from(call("GET", "/api/leads/lookup?$q") as JSONObject)
    }

}
