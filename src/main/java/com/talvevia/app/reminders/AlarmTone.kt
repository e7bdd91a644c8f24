package com.talvevia.app.reminders

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Global alarm sound + vibration used by reminders.
 * A single instance is shared so that only one alarm plays at a time, and any
 * component can stop it.
 */
object AlarmTone {
  private var player: MediaPlayer? = null
  private var vibrator: Vibrator? = null

  // The alarm tone plays through the alarm stream so media volume does not mute it
  // and it still plays in silent/vibrate mode.
  private val attrs: AudioAttributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_ALARM)
    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
    .build()

  /**
   * Starts a looping alarm tone + vibration on this device.
   * [vibrate] = false means sound only, no vibration.
   */
  fun start(ctx: Context, vibrate: Boolean = true) {
    // Releases any current player and vibration first, so only one alarm plays at a time.
    stop()
    // The default alarm tone, or the ringtone if there is none.
    val uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM)
      ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
      ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    // Any failure here releases the new player and leaves player null; vibration still starts below.
    var created: MediaPlayer? = null
    player = runCatching {
      MediaPlayer().also { created = it }.apply {
        setAudioAttributes(attrs)
        setDataSource(ctx, uri)
        isLooping = true
        prepare()
        start()
      }
    }.onFailure { created?.release() }.getOrNull()
    if (vibrate) buzz(ctx, repeat = true)
  }

  fun buzz(ctx: Context, repeat: Boolean = false) {
    @Suppress("DEPRECATION")
    vibrator = if (Build.VERSION.SDK_INT >= 31) {
      ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else ctx.getSystemService(Vibrator::class.java)
    runCatching {
      vibrator?.vibrate(
        VibrationEffect.createWaveform(longArrayOf(0, 500, 300, 500, 1200), if (repeat) 0 else -1)
      )
    }
  }

  fun stop() {
    player?.let {
      runCatching { it.stop() }
      it.release()
    }
    player = null
    // This also cancels a vibration started by buzz() alone.
    vibrator?.cancel()
    vibrator = null
  }
}
