/*
 * Periodically asks the WebRTC peer connection for a stats report and hands each delivered report
 * to onNewStats. With it go a flag saying whether the report should be sent raw and the count of
 * flagged reports so far. run and onStatsDelivered both do their work in tasks posted to executor,
 * and both skip that work once isClosing returns true. The raw flag is computed in run and read
 * later, when the report comes back through onStatsDelivered.
 */
package com.sinch.android.rtc.internal.client.calling.peerconnection

import java.util.TimerTask
import java.util.concurrent.ScheduledExecutorService
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

internal class StatsTimerTask(
    private val executor: ScheduledExecutorService,
    private val interval: Long,
    private val regularCallReporterStatsInterval: Long,
    private val isClosing: () -> Boolean,
    private val isError: () -> Boolean,
    private val peerConnectionInstance: () -> PeerConnectionInstanceImpl?,
    private val onNewStats: (RTCStatsReport, Boolean, Int) -> Unit,
    private val callReportStatsIntervalAtCallStartMs: Long = CALL_REPORT_STATS_INTERVAL_AT_CALL_START_MS,
    private val callReportStatsIncreasedTriggersNum: Int = CALL_REPORT_STATS_INCREASED_TRIGGERS_NUM
) : TimerTask(), RTCStatsCollectorCallback {

    private var currentInterval = 0L
    private var initialCallReportStatsBursts = 0
    private var shouldReportRawStats = false

    companion object {
        const val CALL_REPORT_STATS_INCREASED_TRIGGERS_NUM = 10
        const val CALL_REPORT_STATS_INTERVAL_AT_CALL_START_MS = 2L * 1000 //2 seconds
    }

    /**
     * Checks isClosing both before posting and again when the task runs, so work queued just
     * before closing begins is dropped.
     */
    private fun executeIfNotClosing(runnable: Runnable) {
        if (!isClosing()) {
            executor.execute {
                if (!isClosing()) {
                    runnable.run()
                }
            }
        }
    }

    /**
     * With the defaults and a 1000 ms interval, ticks at 0, 2000, … 18000 ms are flagged, which
     * makes 10 bursts. After that, the offset from 20000 must be a multiple of
     * regularCallReporterStatsInterval, so 19000 leaves a non-zero remainder and 20000 is flagged.
     */
    private inline fun shouldReportRawStats(): Boolean {
        return if (initialCallReportStatsBursts >= callReportStatsIncreasedTriggersNum) {
            ((currentInterval - callReportStatsIncreasedTriggersNum * callReportStatsIntervalAtCallStartMs) % regularCallReporterStatsInterval
                    == 0L)
        } else {
            (currentInterval % callReportStatsIntervalAtCallStartMs == 0L)
        }
    }

    override fun onStatsDelivered(report: RTCStatsReport) = executeIfNotClosing {
        onNewStats(
            report,
            shouldReportRawStats,
            initialCallReportStatsBursts
        )
    }

    override fun run() = executeIfNotClosing {
        val peerConnection = peerConnectionInstance()?.peerConnection
        // Neither the counters nor currentInterval advance while there is no peer connection or
        // isError is true.
        if (peerConnection != null && !isError()) {
            shouldReportRawStats = shouldReportRawStats()
            if (shouldReportRawStats) {
                initialCallReportStatsBursts++
            }
            currentInterval += interval
            peerConnectionInstance()?.peerConnection?.getStats(this)

        }
    }
}
