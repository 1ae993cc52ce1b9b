package com.sinch.android.rtc.internal.client.calling.peerconnection

import com.sinch.android.rtc.calling.IceCandidateTransportType
import org.webrtc.PeerConnection

/**
 * The when has no else branch, so a new IceCandidateTransportType value will not compile until it
 * is mapped here.
 */
internal fun IceCandidateTransportType.getAsWebRtcIceTransportType(): PeerConnection.IceTransportsType = when (this) {
    IceCandidateTransportType.ALL -> PeerConnection.IceTransportsType.ALL
    IceCandidateTransportType.NOHOST -> PeerConnection.IceTransportsType.NOHOST
    IceCandidateTransportType.RELAY -> PeerConnection.IceTransportsType.RELAY
}
