package com.talvevia.app.reminders

import android.content.Context
import android.media.AudioAttributes
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.talvevia.app.data.VoiceLang
import java.util.Locale
import java.util.UUID

/**
 * TextToSpeech wrapper that speaks through the alarm stream, preferring the Google TTS engine
 * when it is installed.
 */
object Speaker {
    /**
     * Package name of the engine that is pinned when it is installed.
     */
    private const val GOOGLE_TTS = "com.google.android.tts"
    private var tts: TextToSpeech? = null
    private var ready = false
    private var lang: VoiceLang? = null
    /**
     * Callbacks from prepare calls made before init finishes. They run on the main thread once
     * init reports.
     */
    private val waiting = mutableListOf<(() -> Unit)>()
    private val main = Handler(Looper.getMainLooper())

    /** utteranceId → what to run once that utterance ends. */
    private val callbacks = mutableMapOf<String, () -> Unit>()
    /** true while an utterance is being spoken. */
    var speaking: Boolean = false
        /**
         * Set true by speak and onStart. Set false when an utterance finishes or stop is called.
         */
        private set

    fun locale(lang: VoiceLang): Locale = Locale.forLanguageTag(lang.tag)

    /**
     * Some devices don't have the Google TTS engine installed, so we only pin it when it's present.
     */
    private fun googleInstalled(ctx: Context): Boolean =
        runCatching { ctx.packageManager.getPackageInfo(GOOGLE_TTS, 0); true }.getOrDefault(false)

    /** Initializes the engine for [l]; [onReady] gets whether the language could be applied. */
    fun prepare(ctx: Context, l: VoiceLang, onReady: (Boolean) -> Unit = {}) {
        val app = ctx.applicationContext
        // Already initialized for this language.
        val engine = tts
        if (engine != null && ready && lang == l) { onReady(true); return }
        // Engine ready but language switched → just apply it to the live instance.
        if (engine != null && ready) { lang = l; onReady(apply(l)); return }
        // Not ready yet: queue the callback and create the engine only if none exists. Each
        // callback records its language as it applies it, so lang names the one applied last.
        waiting.add { lang = l; onReady(apply(l)) }
        // Later calls before init only queue their callback, so the engine is created once.
        if (tts != null) return
        lang = l
        val initListener = TextToSpeech.OnInitListener { status ->
            main.post {
                // A failed init leaves ready false, so every queued callback gets false from
                // apply. The failed engine is let go, so the next prepare creates a new one.
                ready = status == TextToSpeech.SUCCESS
                if (!ready) { tts?.shutdown(); tts = null }
                // The list is copied and cleared first, so a callback that calls prepare again
                // does not change the list being iterated.
                val queued = waiting.toList(); waiting.clear()
                queued.forEach { it() }
            }
        }
        // Bound to the application context so the engine outlives any activity.
        tts = if (googleInstalled(app)) TextToSpeech(app, initListener, GOOGLE_TTS)
              else TextToSpeech(app, initListener)
        // Speak through the alarm stream.
        tts?.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        // Route the end of each utterance to its own callback.
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(u: String?) { speaking = true }
            override fun onDone(u: String?) = finished(u)
            // An utterance flushed by the next speak reports a stop, not done.
            override fun onStop(u: String?, interrupted: Boolean) = finished(u)
            // Both error overloads go through finished, so the utterance's callback still runs on
            // failure.
            @Deprecated("Deprecated in Java") override fun onError(u: String?) = finished(u)
            override fun onError(u: String?, code: Int) = finished(u)
        })
    }

    private fun finished(u: String?) {
        // Runs the utterance's callback on the main thread.
        main.post {
            speaking = false
            // The callback is removed before it runs, so it runs at most once. After stop, nothing
            // is found.
            u?.let { callbacks.remove(it)?.invoke() }
        }
    }

    private fun apply(l: VoiceLang): Boolean {
        val engine = tts ?: return false
        if (!ready) return false
        val r = engine.setLanguage(locale(l))
        // Any of the available results, with or without a country or variant match, counts as
        // success.
        return r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED
    }

    /** Reports whether the engine can speak [l]. */
    fun hasVoice(ctx: Context, l: VoiceLang, result: (Boolean) -> Unit) {
        prepare(ctx, l) { ok -> result(ok) }
    }

    /**
     * Speaks [text], replacing anything currently spoken. [onDone] runs once the utterance ends,
     * or right away when nothing can be spoken.
     */
    fun speak(text: String, onDone: () -> Unit = {}) {
        val engine = tts
        // In this case onDone runs synchronously, before speak returns.
        if (engine == null || !ready || text.isBlank()) { onDone(); return }
        // A fresh id per utterance keeps the callback of a flushed utterance apart from the new
        // one.
        val id = UUID.randomUUID().toString()
        callbacks[id] = onDone
        speaking = true
        // If the engine rejects the request, finished still delivers onDone on the main thread.
        if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) finished(id)
    }

    fun stop() {
        runCatching { tts?.stop() }
        speaking = false
        // Callbacks of utterances that were cut off are dropped and never run.
        callbacks.clear()
    }
}
