/*
 * Writes request and response logs to Logcat at error level under one tag, framed by arrow
 * delimiter lines. logRequestParams and logResponseMsg are called from LogDispatcher's handler.
 * Both return at once unless NetHunter's request-log flag is on, then print the URL host and last
 * path segment. Requests add the original string plus form fields and headers, while responses add
 * the message indented by format.
 */
package com.cysabex.nethunter.tool

import android.util.Log
import com.cysabex.nethunter.NetHunter
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.Response

/**
 * @note 日志输出工具
 */
object LogHunter {
    private const val TAG = "->> LogHunter <<-"

    /**
     * 解析请求参数
     */
    private fun parseRequestParams(body: FormBody?, headers: Headers?) {
        with(body) {
            body?.let {
                if (it.size > 0) {
                    Log.e(TAG, "～/ params：{ ")
                    for (index in 0 until it.size)
                        Log.e(TAG, "～/     ${it.name(index)} = ${it.value(index)}")
                    Log.e(TAG, "～/ }")
                }
            }
        }
        with(headers) {
            headers?.let {
                if (it.size > 0) {
                    Log.e(TAG, "～/ headers：{ ")
                    for (index in 0 until it.size)
                        Log.e(TAG, "～/     ${it.name(index)} = ${it.value(index)}")
                    Log.e(TAG, "～/ } ")
                }
            }
        }
    }

    /**
     * 打印apiHost
     */
    private fun printApiHost(host: String?) {
        Log.e(TAG, "～/ api host = ->> $host <<-")
    }

    /**
     * 打印apiName
     */
    private fun printApiName(name: String?) {
        Log.e(TAG, "～/ api name = ->> $name <<-")
    }

    /**
     * 打印底部分隔线
     */
    private fun printBottomRequestDelimiter() {
        Log.e(TAG, ">=>=>=>=>=>=>=>=>=>=>=>=>=>=> ↑↑↑ Request ↑↑↑ >=>=>=>=>=>=>=>=>=>=>=>=>=>=>")
    }

    private fun printBottomResponseDelimiter() {
        Log.e(TAG, "<=<=<=<=<=<=<=<=<=<=<=<=<=<=< ↑↑↑ Response ↑↑↑ <=<=<=<=<=<=<=<=<=<=<=<=<=<=<")
    }

    /**
     * 打印分隔线
     */
    private fun printDelimiter() {
        Log.e(TAG, "～")
    }

    private fun printRequestParams(str: String?) {
        Log.e(TAG, "～/ params：{ $str")
        Log.e(TAG, "～/         } $str")
    }

    private fun printResponseMessage(str: String?) {
        Log.e(TAG, "～/ response = $str")
    }

    /**
     * 标准化打印顶部分隔线
     */
    private fun printTopRequestDelimiter() {
        Log.e(TAG, ">=>=>=>=>=>=>=>=>=>=>=>=>=>=> ↓↓↓ Request ↓↓↓ >=>=>=>=>=>=>=>=>=>=>=>=>=>=>")
    }

    /**
     * 标准化打印顶部分隔线
     */
    private fun printTopResponseDelimiter() {
        Log.e(TAG, "<=<=<=<=<=<=<=<=<=<=<=<=<=<=< ↓↓↓ Response ↓↓↓ <=<=<=<=<=<=<=<=<=<=<=<=<=<=<")
    }

    fun printApiOriginalParamsString(str: String?) {
        Log.e(TAG, "～/ original string = $str")
    }


    /**
     * Indents a JSON string by scanning characters without parsing: braces and brackets end their
     * line and raise level, closers drop level first. Example: {"a":1,"b":[2,3]} gives the lines
     * {, "a":1,, "b":[, four spaces then 2,3, ], and }.
     */
    fun format(jsonStr: String): String {
        var level = 0
        val jsonForMatStr = StringBuilder()
        val length = jsonStr.length
        jsonStr.forEachIndexed { index, c ->
            if (level > 1 && "\n" == jsonForMatStr[jsonForMatStr.length - 1].toString()) {
                jsonForMatStr.append(getLevelStr(level))
            }
            when {
                '[' == c || '{' == c -> jsonForMatStr.append("$c\n").also { level++ }
                ',' == c -> {
                    val charAt = jsonStr[index - 1]
                    when {
                        // A comma after a closing quote, ] or } ends a line, as does one before an
                        // opening quote; other commas stay inline, such as between 2 and 3 in an
                        // array.
                        charAt == '"' || charAt == ']' || charAt == '}' -> jsonForMatStr.append("$c\n")
                        index + 1 >= length || jsonStr[index + 1] != '"' -> jsonForMatStr.append(c)
                        else -> jsonForMatStr.append("$c\n")
                    }
                }
                ']' == c || '}' == c -> {
                    // Level is lowered before indenting, so the closer lines up with the line that
                    // opened it.
                    jsonForMatStr.append("\n").also { level-- }
                    jsonForMatStr.append(getLevelStr(level))
                    jsonForMatStr.append(c)
                }
                else -> jsonForMatStr.append(c)
            }
        }
        return jsonForMatStr.toString()
    }

    /**
     * Yields level minus one groups of four spaces, so 3 gives eight spaces and 0 or 1 give none.
     */
    private fun getLevelStr(level: Int): String {
        val levelStr = StringBuilder()
        (1 until level).forEach { _ -> levelStr.append("    ") }
        return levelStr.toString()
    }

    /**
     * 输出请求日志
     */
    fun logRequestParams(requestInfo: RequestInfo) {
        // The same flag gates logResponseMsg, so turning it off silences both requests and
        // responses.
        if (!NetHunter.getInstance().isRequestLogEnable()) return
        // 标准化打印顶部分隔线
        printTopRequestDelimiter()
        val request = requestInfo.request
        val httpUrl = request?.url
        // 打印请求url
        if (httpUrl == null) {
            printApiHost("")
            printApiName("")
        } else {
            // 打印api 主机域名
            printApiHost(httpUrl.host)
            // The last encoded path segment names the api, e.g. /v1/user/login gives login;
            // Unknown appears only if the list is empty.
            val segments = httpUrl.encodedPathSegments

            // 打印api 方法名
            printApiName(if (segments.size > 0) segments[segments.size - 1] else "Unknown")

            // 打印原始请求字符串
            printApiOriginalParamsString(requestInfo.originalStr)
            // 表单参数打印/解析
            if (request.body is FormBody) parseRequestParams(request.body as FormBody, request.headers)
        }

        // 底部分隔符打印
        printBottomRequestDelimiter()
        // 输出分隔线
        printDelimiter()
    }

    /**
     * 输出响应日志
     */
    fun logResponseMsg(response: Response?, message: String?) {
        if (!NetHunter.getInstance().isRequestLogEnable()) return
        // 顶部分隔线
        printTopResponseDelimiter()
        val request = response?.request
        if (request == null) {
            printApiHost("")
            printApiName("")
        } else {
            printApiHost(request.url.host)
            val segments = request.url.encodedPathSegments
            printApiName(if (segments.size > 0) segments[segments.size - 1] else "Unknown")
        }

        // 打印返回结果
        if (message != null)
            // A non-null message is reflowed by format; a null one is printed as the text null.
            printResponseMessage(format(message))
        else printResponseMessage(message)

        // 底部分隔线
        printBottomResponseDelimiter()
        // 输出分割线
        printDelimiter()
    }
}
