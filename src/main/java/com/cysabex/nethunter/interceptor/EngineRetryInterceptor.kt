package com.cysabex.nethunter.interceptor

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the request again when it fails with an I/O error, up to MAX_RETRY more times; the last
 * error is thrown on.
 */
class EngineRetryInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var retry = 0
        while (true) {
            try {
                return chain.proceed(request)
            } catch (e: IOException) {
                if (retry++ >= MAX_RETRY || chain.call().isCanceled()) throw e
            }
        }
    }

    companion object {
        private const val MAX_RETRY = 2
    }
}
