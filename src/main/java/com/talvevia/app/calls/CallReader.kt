package com.talvevia.app.calls

import android.content.Context
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract.PhoneLookup
import com.talvevia.app.data.PhoneCall
import com.talvevia.app.data.PhoneCallType

/** Reads the phone's own call log and contacts (READ_CALL_LOG, READ_CONTACTS). */
object CallReader {
    /** The newest call-log row that started after [afterMs], or null when there is none. */
    fun latest(ctx: Context, afterMs: Long): PhoneCall? = ctx.contentResolver.query(
        CallLog.Calls.CONTENT_URI,
        arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.DATE),
        "${CallLog.Calls.DATE} > ?", arrayOf(afterMs.toString()), "${CallLog.Calls.DATE} DESC",
    )?.use { c ->
        if (!c.moveToFirst()) return null
        val type = when (c.getInt(1)) {
            CallLog.Calls.OUTGOING_TYPE -> PhoneCallType.Outgoing
            CallLog.Calls.MISSED_TYPE -> PhoneCallType.Missed
            CallLog.Calls.REJECTED_TYPE, CallLog.Calls.BLOCKED_TYPE -> PhoneCallType.Rejected
            else -> PhoneCallType.Incoming
        }
        PhoneCall(c.getString(0).orEmpty(), type, c.getInt(2), c.getLong(3))
    }

    fun inContacts(ctx: Context, number: String): Boolean = number.isNotBlank() && (ctx.contentResolver.query(
        Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), arrayOf(PhoneLookup._ID), null, null, null,
    )?.use { it.count > 0 } ?: false)
}
