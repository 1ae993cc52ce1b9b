/*
 * Helpers that pick one entry of a given stats type and media kind out of a WebRTC RTCStatsReport,
 * and that read typed member values from an RTCStats entry.
 */
package com.sinch.android.rtc.internal.client.callquality

import com.sinch.android.rtc.callquality.MediaStreamType
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport

/**
 * Any MediaStreamType other than AUDIO selects the non-audio entries.
 */
internal fun RTCStatsReport.getInboundStats(mediaStreamType: MediaStreamType): RTCStats? {
    return getInboundStats(mediaStreamType == MediaStreamType.AUDIO)
}

internal fun RTCStatsReport.getMediaSourceStats(mediaStreamType: MediaStreamType): RTCStats? {
    return getMediaSourceStats(mediaStreamType == MediaStreamType.AUDIO)
}

internal fun RTCStatsReport.getRemoteInboundStats(mediaStreamType: MediaStreamType): RTCStats? {
    return getRemoteInboundStats(mediaStreamType == MediaStreamType.AUDIO)
}

/**
 * Returns the first inbound-rtp entry in statsMap iteration order whose kind matches, or null if
 * there is none; any further matches are ignored.
 */
internal fun RTCStatsReport.getInboundStats(
    areAudioStats: Boolean = true
): RTCStats? {

    val audioStatsMap = statsMap.filter { (_, stats) ->
        stats.type == "inbound-rtp" && stats.getAreAudioTrackStats() == areAudioStats
    }

    return audioStatsMap.values.firstOrNull()
}

internal fun RTCStatsReport.getMediaSourceStats(
    areAudioStats: Boolean = true
): RTCStats? {

    val audioStatsMap = statsMap.filter { (_, stats) ->
        stats.type == "media-source" && stats.getAreAudioTrackStats() == areAudioStats
    }

    return audioStatsMap.values.firstOrNull()
}

internal fun RTCStatsReport.getRemoteInboundStats(
    areAudioStats: Boolean = true
): RTCStats? {

    val audioStatsMap = statsMap.filter { (_, stats) ->
        stats.type == "remote-inbound-rtp" && stats.getAreAudioTrackStats() == areAudioStats
    }

    return audioStatsMap.values.firstOrNull()
}

/**
 * An entry without a kind member, or with any kind other than "audio", counts as non-audio.
 */
internal fun RTCStats.getAreAudioTrackStats(): Boolean = members["kind"] == "audio"

/**
 * Yields null when the member is absent or stored as another type, since no numeric conversion is
 * done.
 */
internal fun RTCStats.getDoubleStatValue(name: String): Double? = members[name] as? Double

internal fun RTCStats.getIntStatValue(name: String): Int? = members[name] as? Int

internal fun RTCStats.getLongStatValue(name: String): Long? = members[name] as? Long

/**
 * Converts microseconds to milliseconds by truncation, e.g. 2500999.0 µs gives 2500 ms.
 */
internal fun RTCStats.getTimestampMs(): Long = timestampUs.toLong() / 1000
