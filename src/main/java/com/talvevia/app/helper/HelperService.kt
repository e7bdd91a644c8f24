/*
 * Receives messages from a separately installed helper app through a bound Messenger and turns
 * them into chat-bubble and call actions. onCreate builds the Messenger on the main looper and
 * onBind hands out its binder. Every message then goes through receive, which checks the sender's
 * uid, saves the capability fields to HelperState and then dispatches on the message code. Call
 * work runs in coroutines on IO under a timeout, so a slow overlay or call handler cannot hold up
 * the main thread.
 */
package com.talvevia.app.helper

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.talvevia.app.calls.CallHandler
import com.talvevia.app.calls.CallerOverlay
import com.talvevia.app.data.ChatTarget
import com.talvevia.app.data.PhoneCall
import com.talvevia.app.data.PhoneCallType
import com.talvevia.app.whatsapp.ChatBubbleController
import com.talvevia.link.Link
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/** The helper app binds to this service and sends it messages. */
class HelperService : Service() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Set in onCreate, which the platform runs before onBind reads it.
     */
    private lateinit var messenger: Messenger

    override fun onCreate() {
        super.onCreate()
        messenger = Messenger(Handler(Looper.getMainLooper()) { msg ->
            receive(msg)
            // Returning true tells the Handler the message was handled.
            true
        })
    }

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    private fun receive(msg: Message) {
        // An unset sendingUid is -1, so unidentified senders fail here, and messages from any
        // other uid are dropped before anything is read or saved.
        if (!fromHelper(msg.sendingUid)) return
        val data = msg.data ?: return
        // Capabilities are saved for every accepted message that carries a bundle, before the code
        // is checked, so even unknown codes refresh them.
        HelperState.update(this, data)

        when (msg.what) {
            // A chat was opened
            2 -> {
                val number = data.getString("number")
                val name = data.getString("name")
                // A number wins over a name, and with neither the message is ignored.
                val target = when {
                    number != null -> ChatTarget.Number(number)
                    name != null -> ChatTarget.Name(name)
                    else -> return
                }
                ChatBubbleController.opened(this, target)
            }
            // The chat was closed
            3 -> ChatBubbleController.closed()
            // The reply was sent
            4 -> ChatBubbleController.sent(this)

            // A call is ringing
            5 -> {
                val number = data.getString("number") ?: return
                // Skips the lookup entirely when the overlay may not be shown.
                if (!CallerOverlay.allowed(this)) return
                scope.launch(Dispatchers.IO) {
                    runCatching {
                        // runCatching swallows both failures and the timeout exception after 9
                        // seconds, so a slow lookup just gives up quietly.
                        withTimeout(9_000) { CallerOverlay.ringing(applicationContext, number) }
                    }
                }
            }
            // The call ended
            6 -> {
                val number = data.getString("number") ?: return
                // A missing type becomes an empty name, and an unknown one like "FOO" also makes
                // valueOf throw; runCatching turns either into null and the message is dropped.
                val type = runCatching {
                    PhoneCallType.valueOf(data.getString("type").orEmpty())
                }.getOrNull() ?: return
                // Missing duration or start keys read as 0 here.
                val call = PhoneCall(
                    number,
                    type,
                    data.getInt("duration"),
                    data.getLong("started"),
                )
                val known = data.getBoolean("in_contacts")
                scope.launch(Dispatchers.IO) {
                    runCatching {
                        withTimeout(25_000) {
                            CallHandler(applicationContext).fromHelper(call, known)
                        }
                    }
                }
            }
        }
    }

    // No message is trusted unless the sender really is the helper app.
    private fun fromHelper(uid: Int): Boolean {
        if (uid < 0) return false
        val pkgs = packageManager.getPackagesForUid(uid) ?: emptyArray()
        // The helper package must share this uid, and Link must also trust it.
        return pkgs.contains("com.talvevia.helper") && Link.trusted(this, "com.talvevia.helper")
    }
}
