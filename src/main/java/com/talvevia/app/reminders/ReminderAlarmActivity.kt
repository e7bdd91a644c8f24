package com.talvevia.app.reminders

import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import com.talvevia.app.MainActivity
import com.talvevia.app.data.AiChatEvent
import com.talvevia.app.data.Api
import com.talvevia.app.data.ApiException
import com.talvevia.app.data.LocalReminder
import com.talvevia.app.data.Prefs
import com.talvevia.app.data.ReminderMode
import com.talvevia.app.data.VoiceScript
import com.talvevia.app.ui.ReminderAlarmScreen
import com.talvevia.app.ui.TalveViaTheme
import com.talvevia.app.ui.VoiceLine
import com.talvevia.app.ui.VoiceStatus
import com.talvevia.app.ui.dial
import com.talvevia.app.ui.openWhatsApp
import java.time.ZonedDateTime
import kotlinx.coroutines.launch

/**
 * The ringing reminder over the lock screen (full-screen intent of [ReminderRingService]): one-tap
 * call, WhatsApp, snooze and done, and in AI mode a voice conversation through the system speech
 * recogniser and [Speaker].
 */
class ReminderAlarmActivity : ComponentActivity() {
    private lateinit var r: LocalReminder
    private val store by lazy { ReminderStore(this) }
    private val lang get() = store.settings.lang
    private val status = mutableStateOf(VoiceStatus.Idle)
    private val lines = mutableStateListOf<VoiceLine>()
    private val heard = mutableStateOf("")

    private val listen = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val text = res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (text.isNullOrBlank()) status.value = VoiceStatus.Idle else answer(text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        r = store.find(intent.getIntExtra("reminder_id", 0)) ?: return finish()
        enableEdgeToEdge()
        val ai = store.settings.mode == ReminderMode.Ai
        if (ai) {
            Speaker.prepare(this, lang)
            if (lines.isEmpty()) lines += VoiceLine(false, VoiceScript.greeting(store.firstName, r, lang))
        }
        val voice = RingState.voiceInputAvailable(this)
        setContent {
            TalveViaTheme {
                ReminderAlarmScreen(
                    r, ai, status.value, lines, heard.value, voice,
                    onCall = ::call, onWhatsApp = ::whatsapp, onSnooze = ::snooze, onDone = ::done,
                    onOpenLead = ::openLead, onMic = ::mic, onClose = ::close,
                )
            }
        }
    }

    override fun onDestroy() {
        if (isFinishing && ::r.isInitialized) ReminderRingService.stop(this)
        super.onDestroy()
    }

    private fun stopRing() {
        ReminderRingService.stop(this)
        AlarmTone.stop()
        Speaker.stop()
        NotificationManagerCompat.from(this).cancel(r.id + 90000)
    }

    /** Over the lock screen, asks to unlock before leaving for another screen. */
    private fun unlock() = getSystemService(KeyguardManager::class.java).requestDismissKeyguard(this, null)

    private fun call() { stopRing(); unlock(); r.phone?.let { dial(this, it) }; finish() }
    private fun whatsapp() { stopRing(); unlock(); r.phone?.let { openWhatsApp(this, it, Prefs(this).countryCode, r.leadName) }; finish() }
    private fun snooze(minutes: Int) { ReminderSync.snooze(this, r.id, minutes); close() }
    private fun done() { ReminderSync.done(this, r.id); close() }
    private fun close() { stopRing(); finish() }
    private fun openLead() {
        stopRing(); unlock()
        startActivity(Intent(this, MainActivity::class.java).putExtra("lead_id", r.leadId.toString())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    private fun mic() {
        // Once the user talks, the ringing stops and no longer times out.
        RingState.engaged = true
        AlarmTone.stop()
        Speaker.stop()
        status.value = VoiceStatus.Listening
        val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Speaker.locale(lang).toLanguageTag())
        runCatching { listen.launch(i) }.onFailure { say(VoiceScript.noVoiceInput(lang)) }
    }

    /** Adds the agent's line and speaks it; [then] runs once it has been said. */
    private fun say(text: String, then: (() -> Unit)? = null) {
        if (heard.value.isNotBlank()) { lines += VoiceLine(true, heard.value); heard.value = "" }
        lines += VoiceLine(false, text)
        status.value = VoiceStatus.Speaking
        Speaker.speak(text) { status.value = VoiceStatus.Idle; then?.invoke() }
    }

    /** Local commands first; anything else is asked of the AI. */
    private fun answer(said: String) {
        heard.value = said
        val t = said.lowercase()
        fun has(vararg w: String) = w.any { it in t }
        when {
            has("whatsapp", "व्हाट्सएप", "वॉट्सऐप") -> say(VoiceScript.whatsapp(lang)) { whatsapp() }
            has("number", "नंबर") -> say(VoiceScript.number(r.leadName, r.phone, lang))
            has("call", "कॉल", "फ़ोन", "फोन") ->
                if (r.phone == null) say(VoiceScript.noPhone(r.leadName, lang))
                else say(VoiceScript.calling(r.leadName, lang)) { call() }
            has("snooze", "later", "remind", "बाद", "याद") -> minutes(t).let { m -> say(VoiceScript.snoozed(m, lang)) { snooze(m) } }
            has("done", "हो गया", "complete", "पूरा") -> say(VoiceScript.done(lang)) { done() }
            has("note", "नोट") -> say(VoiceScript.lastNote(r.lastNote, lang))
            has("detail", "status", "डिटेल", "जानकारी") -> say(VoiceScript.details(r, lang))
            else -> ask(said)
        }
    }

    /** "snooze 20 minutes" → 20, "in 2 hours" → 120, "tomorrow" → 1440, otherwise 10. */
    private fun minutes(t: String): Int {
        val n = Regex("\\d+").find(t)?.value?.toIntOrNull()
        return when {
            t.contains("tomorrow") || t.contains("कल") -> 1440
            t.contains("hour") || t.contains("घंट") -> (n ?: 1) * 60
            else -> n ?: 10
        }
    }

    private fun ask(q: String) {
        status.value = VoiceStatus.Thinking
        Speaker.speak(VoiceScript.thinking(lang))
        lifecycleScope.launch {
            val reply = StringBuilder()
            val text = try {
                Api(Prefs(this@ReminderAlarmActivity)).aiChat(VoiceScript.aiPrompt(q, r, lang), null, ZonedDateTime.now().offset.totalSeconds / 60) { e ->
                    if (e is AiChatEvent.Delta) reply.append(e.text)
                    if (e is AiChatEvent.Error) throw ApiException(e.message, 200, e.code)
                }
                VoiceScript.speakable(reply.toString()).ifBlank { VoiceScript.didntCatch(lang) }
            } catch (e: ApiException) {
                if (e.offline) VoiceScript.needInternet(lang) else e.message ?: VoiceScript.didntCatch(lang)
            }
            say(text)
        }
    }
}
