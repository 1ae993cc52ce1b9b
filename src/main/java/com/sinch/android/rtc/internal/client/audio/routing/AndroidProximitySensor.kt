/*
 * Wraps the default proximity sensor. start registers for its events, and each event is turned
 * into a near or far flag before onSensorStateChangedListener is called. stop unregisters the
 * sensor. isInNearState returns the last reported flag, which is false until the first event and
 * keeps its value across stop and start.
 */
package com.sinch.android.rtc.internal.client.audio.routing

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.sinch.android.rtc.internal.client.audio.AudioUtils
import com.sinch.android.rtc.internal.client.log.SinchLogger
import logging.logDebug
import logging.logError
import logging.logWarning

class AndroidProximitySensor(private val sensorManager: SensorManager) :
  ProximitySensor,
  SensorEventListener {
  /**
   * Non-null means started. It guards repeated start calls and stop, and it drops events that
   * arrive after stop.
   */
  private var proximitySensor: Sensor? = null

  private var lastStateReportIsNear: Boolean = false

  override var onSensorStateChangedListener: () -> Unit = {}

  override fun isInNearState(): Boolean = lastStateReportIsNear

  override fun start() {
    if (proximitySensor != null) {
      SinchLogger.logWarning(TAG, "Ignoring start on already started proximity sensor")
      return
    }
    val defaultProximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    // Assigned even when null, so a device without a proximity sensor stays in the stopped state
    // and a later start tries again.
    proximitySensor = defaultProximitySensor
    if (defaultProximitySensor == null) {
      SinchLogger.logError(TAG, "Starting proximity sensor failed." +
        " Proximity sensor is not supported on this device.")
      return
    }
    AudioUtils.logSensorInfo(defaultProximitySensor)
    sensorManager.registerListener(this, proximitySensor,
      SensorManager.SENSOR_DELAY_NORMAL)
  }

  override fun stop() {
    // Unregisters only if a sensor was actually registered.
    proximitySensor?.let { sensorManager.unregisterListener(this) }
    proximitySensor = null
  }

  override fun onSensorChanged(event: SensorEvent?) {
    if (event == null) {
      return
    }
    // Events delivered after stop find null here and are ignored.
    val currentProximitySensor = proximitySensor ?: return
    val distanceInCentimeters: Float = event.values[0]
    // Any reading below the sensor's maximum range counts as near. For example, with maximumRange
    // 5.0, a reading of 0.0 gives near and 5.0 gives far.
    if (distanceInCentimeters < currentProximitySensor.maximumRange) {
      SinchLogger.logDebug(TAG, "Proximity sensor reports NEAR state")
      lastStateReportIsNear = true
    } else {
      SinchLogger.logDebug(TAG, "Proximity sensor reports FAR state")
      lastStateReportIsNear = false
    }
    SinchLogger.logDebug(
      TAG,
      "onSensorChanged: accuracy= " + event.accuracy + " timestamp=" + event.timestamp +
        ", distanceCm=" + event.values[0],
    )
    // Called on every event, even when the near or far state did not change, so listeners must
    // tolerate repeats.
    onSensorStateChangedListener()
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    // The accuracy of the sensor just changed.
    if (accuracy <= 0) {
      SinchLogger.logWarning(TAG, "The values returned by this sensor cannot be trusted")
    }
  }

  companion object {
    private const val TAG = "AndroidProximitySensor"
  }
}
