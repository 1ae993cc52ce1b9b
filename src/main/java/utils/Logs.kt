/*
 * Thin top-level aliases that forward debug, info and warning messages to Logger.
 */
package utils

import util.Logger

fun logDebug(msg: String) = Logger.d(msg)

fun logInfo(msg: String) = Logger.i(msg)

fun logWarn(msg: String) = Logger.w(msg)
