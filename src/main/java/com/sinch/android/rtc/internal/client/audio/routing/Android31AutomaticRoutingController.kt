/*
 * Chooses the communication device on API 31 and later. Bluetooth comes first when the config
 * manages it, then wired headphones, then the earpiece or speaker according to the config. In auto
 * mode the choice between earpiece and speaker follows the proximity sensor. start, stop and every
 * re-check from device or sensor events are posted to the executor, and mIsRunning and config are
 * written only inside those tasks. start registers the device callback, and it starts the sensor
 * only in auto mode. stop undoes both steps and clears the communication device.
 */
package com.sinch.android.rtc.internal.client.audio.routing

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting
import com.sinch.android.rtc.AudioController.AudioRoutingConfig
import com.sinch.android.rtc.AudioController.UseSpeakerphone
import com.sinch.android.rtc.internal.client.audio.AudioUtils
import com.sinch.android.rtc.internal.client.log.SinchLogger
import com.sinch.android.rtc.internal.setCommunicationDeviceSafe
import logging.logDebug
import logging.logInfo
import logging.logWarning
import java.util.concurrent.Executor

@RequiresApi(Build.VERSION_CODES.S)
class Android31AutomaticRoutingController(
  private val audioManager: AudioManager,
  private val proximitySensor: ProximitySensor,
  private val executor: Executor,
) : AutomaticRoutingController {

  /**
   * Set and cleared only by executor tasks, so a re-check posted after stop sees false and does
   * nothing.
   */
  private var mIsRunning: Boolean = false

  override val isRunning get() = mIsRunning

  /**
   * Default until the first start; every start accepted while stopped replaces it.
   */
  private var config = AudioRoutingConfig(UseSpeakerphone.SPEAKERPHONE_AUTO, true)

  init {
    // Set once for the object's lifetime, and stop does not remove it, so a late sensor report
    // still posts a re-check that exits on the isRunning guard.
    proximitySensor.onSensorStateChangedListener = {
      SinchLogger.logInfo(TAG, "Proximity sensor reported state change. Routing will be checked")
      executor.execute { selectNewCommunicationDeviceIfNeededExecutor() }
    }
  }

  @VisibleForTesting
  internal var audioDeviceCallback: AudioDeviceCallback = object : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
      SinchLogger.logDebug(TAG, "Audio device added. Routing will be checked.")
      executor.execute { selectNewCommunicationDeviceIfNeededExecutor() }
    }

    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
      SinchLogger.logDebug(TAG, "Audio device removed. Routing will be checked.")
      executor.execute { selectNewCommunicationDeviceIfNeededExecutor() }
    }
  }
    private set

  override fun start(config: AudioRoutingConfig) {
    executor.execute { startExecutor(config) }
  }

  override fun stop() {
    executor.execute { stopExecutor() }
  }

  private fun findPossibleBluetoothDevice(
    availableDevices: List<AudioDeviceInfo>,
  ): AudioDeviceInfo? {
    // The order of BLUETOOTH_DEVICE_TYPES sets priority, not the device list order: if the list
    // holds an A2DP device before an SCO device, the SCO device is chosen.
    for (type in BLUETOOTH_DEVICE_TYPES) {
      val device = availableDevices.firstOrNull { it.type == type }
      if (device != null) {
        return device
      }
    }
    return null
  }

  private fun findPossibleHeadphonesDevice(
    availableDevices: List<AudioDeviceInfo>,
  ): AudioDeviceInfo? {
    // Unlike the Bluetooth search, the first match in list order wins, and headset and headphones
    // have equal priority.
    return availableDevices.firstOrNull { WIRED_HEADPHONES_TYPES.contains(it.type) }
  }

  private fun selectDeviceWithType(availableDevices: List<AudioDeviceInfo>, type: Int) {
    // If no device of that type exists, for example no built-in earpiece, the current device is
    // left unchanged and only a warning is logged.
    val newDevice = availableDevices.firstOrNull { it.type == type }
      ?: run {
        SinchLogger.logWarning(
          TAG,
          "Selecting device with type $type failed." +
            " No devices with given type available."
        )
        return
      }
    selectNewCommunicationDeviceIfChanged(newDevice)
  }

  private fun selectNewCommunicationDeviceIfChanged(newDevice: AudioDeviceInfo) {
    // Skips a device that is already in use, so repeated re-checks from callbacks cause no
    // redundant switches.
    if (audioManager.communicationDevice != newDevice) {
      val deviceName = AudioUtils.rawAudioDeviceTypeToString(newDevice.type)
      SinchLogger.logInfo(TAG, "Setting new communication device with type: $deviceName")
      // On a false result, the warning below is logged and the previous device stays selected.
      if (audioManager.setCommunicationDeviceSafe(newDevice)) {
        // successfully changed device according to the config
        return
      }
      SinchLogger.logWarning(TAG, "Unable to select device with type: $deviceName")
    }
  }

  private fun selectNewCommunicationDeviceIfNeededExecutor() {
    if (!isRunning) {
      return
    }
    val devices = audioManager.availableCommunicationDevices
    // When Bluetooth is not managed, Bluetooth devices are never chosen here, and selection falls
    // through to wired or built-in devices.
    if (config.isBluetoothAudioManaged) {
      val bluetoothDevice = findPossibleBluetoothDevice(devices)
      if (bluetoothDevice != null) {
        // a bluetooth device should always be used if available
        selectNewCommunicationDeviceIfChanged(bluetoothDevice)
        return
      }
    }
    // verify if any wired headset is connected - if it is use it instead
    val headphonesDevice = findPossibleHeadphonesDevice(devices)
    if (headphonesDevice != null) {
      // headphones device should always be used if available
      selectNewCommunicationDeviceIfChanged(headphonesDevice)
      return
    }
    // Reached only with no chosen Bluetooth device and no wired headphones. For example, in AUTO
    // mode with the sensor near, the earpiece is chosen, and with it far, the speaker is chosen.
    when (config.useSpeakerphoneState) {
      UseSpeakerphone.SPEAKERPHONE_AUTO -> {
        if (proximitySensor.isInNearState()) {
          // phone is at close to ear - use normal earpiece
          selectDeviceWithType(devices, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
        } else {
          // phone is far from the ear - use speakerphone
          selectDeviceWithType(devices, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        }
      }

      UseSpeakerphone.SPEAKERPHONE_FALSE -> {
        // speakerphone not used
        selectDeviceWithType(devices, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
      }

      UseSpeakerphone.SPEAKERPHONE_TRUE -> {
        // speakerphone forced to be used
        selectDeviceWithType(devices, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
      }
    }
  }

  private fun startExecutor(config: AudioRoutingConfig) {
    // A duplicate start is ignored together with its config, so stop must run before a different
    // config can take effect.
    if (isRunning) {
      SinchLogger.logWarning(TAG, "Ignoring start on already running routing controller.")
      return
    }
    this.config = config
    mIsRunning = true
    SinchLogger.logInfo(TAG, "Starting automatic routing controller with config $config")
    // The sensor is needed only in AUTO mode; stop checks the same config field, so it stops only
    // a sensor that start started.
    if (config.useSpeakerphoneState == UseSpeakerphone.SPEAKERPHONE_AUTO) {
      proximitySensor.start()
    }
    // Registered after mIsRunning is set, so re-checks from the callback are not dropped. The
    // direct call after it applies the config without waiting for a device event.
    audioManager.registerAudioDeviceCallback(audioDeviceCallback, null)
    selectNewCommunicationDeviceIfNeededExecutor()
  }

  private fun stopExecutor() {
    if (!isRunning) {
      return
    }
    // Cleared first, so re-check tasks already queued behind this one return early.
    mIsRunning = false
    if (config.useSpeakerphoneState == UseSpeakerphone.SPEAKERPHONE_AUTO) {
      proximitySensor.stop()
    }
    audioManager.unregisterAudioDeviceCallback(audioDeviceCallback)
    // Drops the explicit device choice made by this controller.
    audioManager.clearCommunicationDevice()
    SinchLogger.logInfo(TAG, "Automatic routing controller stopped")
  }

  companion object {
    private const val TAG = "Android31AutomaticRoutingController"

    /**
     * List order is the Bluetooth priority used by findPossibleBluetoothDevice, with SCO highest
     * and A2DP lowest.
     */
    val BLUETOOTH_DEVICE_TYPES = listOf(
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
      AudioDeviceInfo.TYPE_BLE_HEADSET,
      AudioDeviceInfo.TYPE_BLE_SPEAKER,
      AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
    )

    val WIRED_HEADPHONES_TYPES = listOf(
      AudioDeviceInfo.TYPE_WIRED_HEADSET,
      AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
    )
  }
}
