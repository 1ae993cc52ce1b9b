/*
 * Forwards SDK log calls to a fixed set of SinchLogCallback listeners, dropping messages below
 * minLogLevel and converting Sinch levels to android.util.Log priorities. All four level methods
 * pass their Sinch level into notifyWithLevel, which does both the filtering and the conversion.
 */
package com.sinch.android.rtc.internal.client.log

import android.util.Log

import com.sinch.android.rtc.SinchLogCallback

/**
 * Internal implementation of LogSink, for Sinch user to react on internal logs
 */
internal class SinchLogCallbackSink(
    private val listeners: Set<SinchLogCallback>,
    override val tag: String,
    override var minLogLevel: Int = 1,
) : LogSink {

    override fun error(area: String, message: String, e: Throwable?) {
        notifyWithLevel(3, area, message, e)
    }

    override fun info(area: String, message: String, e: Throwable?) {
        notifyWithLevel(1, area, message, e)
    }

    override fun trace(area: String, message: String, e: Throwable?) {
        notifyWithLevel(0, area, message, e)
    }

    override fun warn(area: String, message: String, e: Throwable?) {
        notifyWithLevel(2, area, message, e)
    }

    private fun notifyWithLevel(sinchLevel: Int, area: String, message: String, e: Throwable?) {
        // Levels rise with severity, so with minLogLevel 2 only warn (2) and error (3) pass, while
        // trace (0) and info (1) are dropped.
        if (minLogLevel <= sinchLevel) {
            val androidLogLevel = toAndroidLogLevel(sinchLevel)
            listeners.forEach {
                // Each listener receives two callbacks per message: first the overload carrying
                // the throwable, then the overload without it.
                it.onLogMessage(androidLogLevel, area, message, e)
                it.onLogMessage(androidLogLevel, area, message)
            }
        }
    }

    // Sinch levels: 0 trace, 1 info, 2 warn, 3 error
    private fun toAndroidLogLevel(sinchLogLevel: Int): Int {
        return when (sinchLogLevel) {
            3 -> Log.ERROR
            2 -> Log.WARN
            1 -> Log.INFO
            0 -> Log.VERBOSE
            else -> Log.INFO
        }
    }
}
