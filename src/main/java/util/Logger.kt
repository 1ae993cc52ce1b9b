package util

import android.util.Log

/** Log lines of the billing wrapper, under one tag. */
object Logger {
    private const val TAG = "Billing"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    fun w(msg: String) {
        Log.w(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
