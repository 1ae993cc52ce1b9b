/*
 * Requests and abandons transient voice-call audio focus with the pre-API-26 AudioManager calls,
 * which identify the focus owner by its listener.
 */
package com.sinch.android.rtc.internal.client.audio.focus

import android.media.AudioManager
import com.sinch.android.rtc.internal.client.log.SinchLogger
import logging.logWarning

class PreAndroid26AudioFocusController(
  private val audioManager: AudioManager,
) : AudioFocusController {
  private val listener = LoggingAudioFocusChangeListener()

  override fun requestAudioFocus() {
    val result = audioManager.requestAudioFocus(
      listener,
      AudioManager.STREAM_VOICE_CALL,
      AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
    )
    if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      SinchLogger.logWarning(TAG, "Audio focus was not granted by the OS")
    }
  }

  override fun abandonAudioFocus() {
    // Must pass the same listener instance given to requestAudioFocus, which is why the listener
    // is kept in a field.
    audioManager.abandonAudioFocus(listener)
  }

  companion object {
    const val TAG = "AudioFocusController"
  }
}
