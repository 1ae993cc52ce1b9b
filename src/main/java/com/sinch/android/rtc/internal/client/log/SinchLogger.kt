/*
 * Acts as the single logging entry point, fanning messages out to registered LogSinks while also
 * taking in WebRTC native logs (Loggable) and HTTP client debug logs (Logger). The sinks live in a
 * list, and every access to it synchronizes on that list. add replaces any sink with the same tag
 * and gives the new sink the saved minimum level, and setting minLogLevel pushes the new value to
 * every registered sink. WebRTC and HTTP input is converted to a Sinch level and sent through log,
 * which calls the matching level method, which in turn notifies each sink.
 */
package com.sinch.android.rtc.internal.client.log

import com.sinch.httpclient.Logger

import logging.debug

import org.webrtc.Loggable
import org.webrtc.Logging

/**
 * Unified logger for Sinch SDK
 */
internal object SinchLogger: LogSink, Loggable, Logger {

    override val tag: String =  "SinchLogger"

    const val TAG = "SinchLogger"
    const val USER_CONTROLLER_SINK_TAG = "USER_CONTROLLER"
    const val SINCH_CLIENT_SINK_TAG = "SINCH_CLIENT"

    /**
     * add keeps each tag to at most one entry, and every read or write of this list happens inside
     * synchronized(sinks).
     */
    private val sinks = mutableListOf<LogSink>()

    /**
     * Substrings of WebRTC messages that are dropped unless minLogLevel is 0 (trace); see
     * onLogMessage.
     */
    private val IGNORED_WEBRTC_LOG_MESSAGES = listOf(
        "UDP bind failed with error",
        "TCP bind failed with error",
        "TCP connect failed with error",
        "Tried to get DTMF sender from video sender",
        "Fix test",
        "Failed to create TURN client socket",
        "Binding error response: class=4 number=1 reason=Unauthorized",
        "Failed to send TURN message, error: 101",
        "Failed to send TURN message, error: 22",
        "UDP send of ",
        "Received TURN CreatePermission error response, code=403; pruned connection.",
        "Binding request timed out from 0.0.0.x",
        "Binding request timed out from 127.0.0"
        )

    /**
     * Add logging sink
     */
    fun add(sink: LogSink) {
        synchronized(sinks) {
            // Remove existing saved sink with same tag if has one
            sinks.firstOrNull { it.tag == sink.tag }?.let {
                // The older sink with this tag is removed before the new one is added, so a
                // re-registered tag never gets a message twice.
                sinks.remove(it)
                debug(TAG,"Removed previous sink with tag ${sink.tag}. Only one sink with same tag is allowed")
            }

            // Set default log level for the sink
            sink.minLogLevel = defaultMinLogLevel

            // Add the sink
            sinks.add(sink)
        }
    }

    /**
     * Remove logging sink
     */
    fun remove(sink: LogSink) {
        synchronized(sinks) {
            sinks.remove(sink)
        }
    }

    /**
     * Clear all logging sinks
     */
    fun clear() {
        synchronized(sinks) {
            sinks.clear()
        }
    }

    /**
     * Default minimal log level during initialization
     */
    private var defaultMinLogLevel: Int = 1

    /**
     * Reading returns the saved default. Writing overrides any level a sink had and is also
     * applied to sinks added later.
     */
    override var minLogLevel: Int
        get() = defaultMinLogLevel
        set(value) {
            synchronized(sinks) {
                sinks.forEach {
                    it.minLogLevel = value
                }
            }

            // Save the minimal log level
            defaultMinLogLevel = value
        }

    /**
     * Implementation of Logger interface
     */
    override fun d(area: String?, message: String?) {
        // A null area or message from the HTTP client is dropped silently; anything else is logged
        // at info (1).
        if (area == null || message == null) {
            return
        }
        log(1, area, message, null)
    }

    /**
     * Implementation of LogSink interface
     */
    override fun error(area: String, message: String, e: Throwable?) {
        synchronized(sinks) {
            // Sinks are notified while the lock is held, so their callbacks run on the caller's
            // thread and block add and remove until they return.
            getSinksToNotify().forEach {
                it.error(area, message, e)
            }
        }
    }

    override fun info(area: String, message: String, e: Throwable?) {
        synchronized(sinks) {
            getSinksToNotify().forEach {
                it.info(area, message, e)
            }
        }
    }

    override fun trace(area: String, message: String, e: Throwable?) {
        synchronized(sinks) {
            getSinksToNotify().forEach {
                it.trace(area, message, e)
            }
        }
    }

    override fun warn(area: String, message: String, e: Throwable?) {
        synchronized(sinks) {
            getSinksToNotify().forEach {
                it.warn(area, message, e)
            }
        }
    }

    /**
     * Implementation of WebRTC Loggable interface
     */
    override fun onLogMessage(message: String?, severity: Logging.Severity?, tag: String?) {
        if (severity == null){
            return
        }
        // Any severity other than the four mapped in asSinchLogLevel is discarded here.
        val sinchLogLevel = asSinchLogLevel(severity) ?: return
        if (message == null || tag == null) {
            return
        }
        // Example: "UDP send of 12 bytes" contains "UDP send of " and is dropped when minLogLevel
        // is 1, but kept when minLogLevel is 0.
        val adjustedMessage = if  (isIgnoredWebRTCMessage(message) && minLogLevel != 0) {
            null
        } else {
            message
        }
        if(adjustedMessage != null) {
            // The area gets a prefix, so WebRTC tag "Net" becomes area "webrtc_Net".
            log(sinchLogLevel, "webrtc_$tag", adjustedMessage, null)
        }
    }

    /**
     * Helper methods for logging; levels are 0 trace, 1 info, 2 warn, 3 error
     */
    fun log(sinchLogLevel: Int, area: String, message: String, e: Throwable?) {
        when (sinchLogLevel) {
            1 -> {
                info(area, message, e)
            }
            0 -> {
                trace(area, message, e)
            }
            2 -> {
                warn(area, message, e)
            }
            3 -> {
                error(area, message, e)
            }
            else -> {
                // An unknown level is still delivered, as an error under area "Logging" with the
                // original level in the text; for example, level 5 arrives as an error.
                error("Logging", "Got unexpected log message with level $sinchLogLevel area: $area, message: $message", e)
            }
        }
    }

    // Transform webRTC logging severity to Sinch log level
    private fun asSinchLogLevel(severity: Logging.Severity?): Int? {
        return when (severity) {
            Logging.Severity.LS_VERBOSE -> 0
            Logging.Severity.LS_INFO -> 0
            Logging.Severity.LS_WARNING -> 0
            Logging.Severity.LS_ERROR -> 3
            else -> null
        }
    }

    // When a Sinch client sink is registered, the user controller sink is left out
    private fun getSinksToNotify(): List<LogSink> {
        // The four level methods call this only while holding the sinks lock.
        return ignoringUCSinkIfNeeded(sinks)
    }

    private fun ignoringUCSinkIfNeeded(list: List<LogSink>): List<LogSink> {
        // Example: with sinks tagged SINCH_CLIENT and USER_CONTROLLER, the USER_CONTROLLER sink is
        // filtered out and all others are returned; with USER_CONTROLLER alone, it is kept.
        val sinkFromBuilder = sinks.firstOrNull {
            it.tag == SINCH_CLIENT_SINK_TAG
        }
        sinkFromBuilder?.let {
            sinks.firstOrNull {
                it.tag == USER_CONTROLLER_SINK_TAG
            }?.let {
                return list.filterNot{
                    it.tag == USER_CONTROLLER_SINK_TAG
                }
            }
            return list
        } ?: return list
    }

    private fun isIgnoredWebRTCMessage(message: String): Boolean {
        // This is a substring match, so a message containing a listed fragment anywhere counts as
        // ignored.
        return IGNORED_WEBRTC_LOG_MESSAGES.any { ignoredMessage ->
            message.contains(ignoredMessage)
        }
    }
}
