/*
 * Wires call quality warning controllers to one call and its peer connection, and relays the
 * warnings they raise to registered listeners. initCallQualityWarningControllers builds the
 * controllers through the factory, registers two of them as call listeners, and installs itself as
 * the peer connection's ICE state listener alongside a raw stats listener. Raw stats reach the
 * stats controllers only while the call is established and ICE is connected. Warnings come back
 * through onCallQualityWarningEvent and are posted through callbackHandler.
 */
package com.sinch.android.rtc.internal.client.callquality

import com.sinch.android.rtc.calling.Call
import com.sinch.android.rtc.calling.CallState
import com.sinch.android.rtc.callquality.warnings.CallQualityWarningEvent
import com.sinch.android.rtc.callquality.warnings.CallQualityWarningEventListener
import com.sinch.android.rtc.internal.CallbackHandler
import com.sinch.android.rtc.internal.client.calling.peerconnection.PeerConnectionClient
import com.sinch.android.rtc.internal.client.callquality.warning.LowOSOutputVolumeLevelWarningController
import com.sinch.android.rtc.internal.client.callquality.warning.MissingMediaStreamWarningController
import com.sinch.android.rtc.internal.client.callquality.warning.WarningControllerFactory
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport

internal class DefaultCallQualityController(
    private val callbackHandler: CallbackHandler,
    private val warningControllerFactory: WarningControllerFactory
) : CallQualityControllerInternal, CallQualityWarningEventListener, IceConnectionStateChangeListener {

    private var warningListeners = mutableListOf<CallQualityWarningEventListener>()
    /**
     * Read on every stats delivery, so clearing or replacing this list changes which controllers
     * receive later reports.
     */
    internal var rtcStatsListeningWarningControllers = mutableListOf<RawRTCStatsListener>()
    private var missingMediaStreamWarningController: MissingMediaStreamWarningController? = null
    private var lowOSOutputVolumeLevelWarningController: LowOSOutputVolumeLevelWarningController? = null
    /**
     * Stays null until the first ICE state change, so no stats are forwarded before then.
     */
    internal var iceState: PeerConnection.IceConnectionState? = null

    companion object {
        const val WARNING_STATS_TAG = "QualityStatsWarning"
    }

    override fun addCallQualityWarningEventListener(callQualityWarningEventListener: CallQualityWarningEventListener) {
        warningListeners.add(callQualityWarningEventListener)
    }

    override fun initCallQualityWarningControllers(peerConnectionClient: PeerConnectionClient, call: Call) {

        // Each stats controller is built with the peer connection's stats request interval.
        rtcStatsListeningWarningControllers = warningControllerFactory.createRTCStatsListenersControllers(
            this,
            peerConnectionClient.rtcStatsRequestIntervalMs
        )
            .toMutableList()

        val iceConnectionController = warningControllerFactory.createIceConnectionWarningController(
            this,
            peerConnectionClient.executorService
        )

        call.addCallListener(iceConnectionController)
        // Kept under this field so that ICE state changes can be forwarded to the ICE controller.
        missingMediaStreamWarningController = iceConnectionController

        val lowOSOutputVolumeLevelController = warningControllerFactory.createLowOSOutputVolumeLevelWarningController(this)
        call.addCallListener(lowOSOutputVolumeLevelController)
        lowOSOutputVolumeLevelWarningController = lowOSOutputVolumeLevelController

        peerConnectionClient.setRawRTCStatsListener(object : RawRTCStatsListener {
            override fun onNewRTCStatsAvailable(report: RTCStatsReport) {
                // Reports arriving while the call is not ESTABLISHED, or while ICE is in any state
                // other than CONNECTED, are dropped.
                if (call.state == CallState.ESTABLISHED && iceState == PeerConnection.IceConnectionState.CONNECTED) {
                    rtcStatsListeningWarningControllers.forEach {
                        it.onNewRTCStatsAvailable(report)
                    }
                }
            }
        })

        peerConnectionClient.setIceConnectionStateChangeListener(this)
        // Starts both call-listening controllers at once when the call is already ESTABLISHED at
        // init time.
        startControllersIfAlreadyEstablished(call)
    }

    override fun onCallQualityWarningEvent(callQualityWarningEvent: CallQualityWarningEvent) {
        // Listeners run on callbackHandler's thread and see warningListeners as it stands when the
        // posted block runs.
        callbackHandler.post {
            warningListeners.forEach {
                it.onCallQualityWarningEvent(callQualityWarningEvent)
            }
        }
    }

    override fun onIceConnectionStateChanged(newState: PeerConnection.IceConnectionState) {
        // iceState is set before forwarding, so the stats gate sees the new state even when no
        // missing-stream controller exists.
        iceState = newState
        missingMediaStreamWarningController?.onIceConnectionStateChanged(newState)
    }

    override fun removeCallQualityWarningControllers() {
        // Only drops the references held here; afterwards stats reach no controller, and ICE
        // changes just update iceState.
        rtcStatsListeningWarningControllers.clear()
        missingMediaStreamWarningController = null
        lowOSOutputVolumeLevelWarningController = null
    }

    override fun removeCallQualityWarningEventListener(callQualityWarningEventListener: CallQualityWarningEventListener) {
        warningListeners.remove(callQualityWarningEventListener)
    }

    private fun startControllersIfAlreadyEstablished(call: Call) {
        if (call.state == CallState.ESTABLISHED) {
            lowOSOutputVolumeLevelWarningController?.start()
            missingMediaStreamWarningController?.start()
        }
    }
}
