/*
 * Passes each OkHttp call through unchanged, after asking LogDispatcher to schedule printing of
 * any queued request info. The print is only posted before chain.proceed, so it never waits on the
 * network.
 */
package com.cysabex.nethunter.interceptor

import com.cysabex.nethunter.tool.LogDispatcher
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * @note 输出请求日志拦截器
 */
class RequestLogInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // 拿到请求
        val request = chain.request()
        // 打印请求参数
        LogDispatcher.instance.printRequestInfo()
        // 通过Chain获取到response
        // 它会将request流转交给下一个过滤器，经过n个过滤器的处理，流向server端。
        // 最后，在最开头的调用链中得到response，然后response流向各个过滤器，最终流出到应用层。
        val response = chain.proceed(request)
        return response
    }
}
