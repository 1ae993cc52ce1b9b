/*
 * Requests transient audio focus for voice-call speech through AudioFocusRequest on API 26 and
 * later. It keeps the last built request so that abandonAudioFocus can release exactly that
 * object. Focus changes go to a logging listener, and a refused request is only logged as a
 * warning.
 */
package com.sinch.android.rtc.internal.client.audio.focus

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import androidx.annotation.RequiresApi
import com.sinch.android.rtc.internal.client.log.SinchLogger
import logging.logWarning

@RequiresApi(Build.VERSION_CODES.O)
class Android26AudioFocusController(
  private val audioManager: AudioManager,
  private val audioFocusRequestBuilder: AudioFocusRequest.Builder,
  private val audioAttributesBuilder: AudioAttributes.Builder,
) : AudioFocusController {
  private val listener = LoggingAudioFocusChangeListener()
  /**
   * Holds the request from the last requestAudioFocus, because abandoning needs the same object;
   * null makes abandon a no-op.
   */
  private var ongoingRequest: AudioFocusRequest? = null

  override fun abandonAudioFocus() {
    val request = ongoingRequest ?: return
    audioManager.abandonAudioFocusRequest(request)
    ongoingRequest = null
  }

  override fun requestAudioFocus() {
    // The injected builders are reused, so each call reconfigures the same builder instances
    // before building a fresh request.
    val request = audioFocusRequestBuilder
      .setFocusGain(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
      .setAudioAttributes(
        audioAttributesBuilder
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()
      )
      .setOnAudioFocusChangeListener(listener)
      .build()
    // Stored before the request is made, so even a refused request is passed to
    // abandonAudioFocusRequest later.
    ongoingRequest = request
    val result = audioManager.requestAudioFocus(request)
    if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      SinchLogger.logWarning(TAG, "Audio focus was not granted by the OS")
    }
  }

  companion object {
    const val TAG = "AudioFocusController"
  }
}
