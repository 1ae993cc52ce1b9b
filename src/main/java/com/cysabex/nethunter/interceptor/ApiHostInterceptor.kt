package com.cysabex.nethunter.interceptor

import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends requests for the app's API hosts (any "*.example" host) to the host and port that the
 * system property "callfree.api.host" names, e.g. "127.0.0.1:8080", over plain HTTP with the same
 * path, headers and body. When the property is unset, every request keeps its own URL.
 */
class ApiHostInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val apiHost = System.getProperty(KEY_API_HOST)
        if (apiHost.isNullOrEmpty() || !request.url.host.endsWith(".example")) {
            return chain.proceed(request)
        }
        val target = "http://$apiHost/".toHttpUrl()
        val url = request.url.newBuilder().scheme("http").host(target.host).port(target.port).build()
        return chain.proceed(request.newBuilder().url(url).build())
    }

    companion object {
        const val KEY_API_HOST = "callfree.api.host"
    }
}
