/*
 * Keeps the capability flags the helper last reported in private SharedPreferences and answers
 * feature checks from them. update writes them whenever HelperService accepts a message. caps
 * reads them back, giving null when the helper is not installed and trusted, and version 0 with
 * all features off when nothing has arrived yet. calls, chats and outdated are thin checks built
 * on caps.
 */
package com.talvevia.app.helper

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.talvevia.link.Link

/** The latest we have received from the helper, saved. */
object HelperState {

    fun installed(ctx: Context): Boolean =
        Link.installed(ctx, "com.talvevia.helper") &&
            Link.trusted(ctx, "com.talvevia.helper")

    data class Caps(val version: Int, val chats: Boolean, val calls: Boolean, val contacts: Boolean)

    fun caps(ctx: Context): Caps? {
        if (!installed(ctx)) return null
        val sp = sp(ctx)
        // Zero means nothing has been sent yet.
        if (sp.getLong("seen", 0L) == 0L) return Caps(0, false, false, false)
        return Caps(
            version = sp.getInt("v", 0),
            chats = sp.getBoolean("chats", false),
            calls = sp.getBoolean("calls", false),
            contacts = sp.getBoolean("contacts", false),
        )
    }

    /**
     * False both when the helper is absent and when it never reported calls.
     */
    fun calls(ctx: Context): Boolean = caps(ctx)?.calls == true

    fun chats(ctx: Context): Boolean = caps(ctx)?.chats == true

    /** The version is older than the minimum we need. */
    fun outdated(ctx: Context): Boolean {
        val c = caps(ctx) ?: return false
        return c.version in 1 until 1
    }

    fun update(ctx: Context, data: Bundle) {
        // A missing flag is stored as false, so a message without it switches that feature off;
        // seen records the time, which lets caps tell real data from none.
        sp(ctx).edit()
            .putInt("v", data.getInt("v", 0))
            .putBoolean("chats", data.getBoolean("cap_chats"))
            .putBoolean("calls", data.getBoolean("cap_calls"))
            .putBoolean("contacts", data.getBoolean("cap_contacts"))
            .putLong("seen", System.currentTimeMillis())
            .apply()
    }

    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("talvevia_helper", Context.MODE_PRIVATE)
}
