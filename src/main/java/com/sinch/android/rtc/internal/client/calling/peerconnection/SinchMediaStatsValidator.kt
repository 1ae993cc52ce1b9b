/*
 * Exposes a companion-level validate call that takes collector feedback, which may be null,
 * together with the media stats.
 */
package com.sinch.android.rtc.internal.client.calling.peerconnection

internal abstract class SinchMediaStatsValidator {
    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun validate(statsFeedback: StatsCollector.StatsFeedback?, sinchMediaStats: SinchMediaStats) {
        }
    }
}
