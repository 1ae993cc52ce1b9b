/*
 * Buffers request and response log entries in two unbounded FIFO queues and prints them one at a
 * time on the main thread. Callers on any thread enqueue through addRequest or printResponseInfo,
 * then post a message to LogHandler unless one of that kind is already pending. Each handled
 * message polls a single entry and hands it to LogHunter. It then reposts itself while entries
 * remain, so a burst drains in order without one long main-thread task. All access goes through
 * the lazily created singleton instance.
 */
package com.cysabex.nethunter.tool

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference
import java.util.Queue
import java.util.concurrent.LinkedBlockingQueue

/**
 * @note 日志输出分发者
 */
class LogDispatcher private constructor() {
    /**
     * 请求队列
     */
    private var mRequestBlockingQueue: Queue<RequestInfo>? = null
    /**
     * 响应队列
     */
    private var mResponseBlockingQueue: Queue<ResponseInfo>? = null
    /**
     * 日志输出handler
     */
    private var mLogHandler: Handler? = null

    init {
        if (mRequestBlockingQueue == null) {
            // FIFO 无界队列
            mRequestBlockingQueue = LinkedBlockingQueue()
        }
        if (mResponseBlockingQueue == null) {
            mResponseBlockingQueue = LinkedBlockingQueue()
        }
        if (mLogHandler == null) {
            mLogHandler = LogHandler(this)
        }
    }

    //====================================================
    //==================    入队列操作    ==================
    //====================================================

    /**
     * 添加请求信息
     */
    fun addRequest(requestInfo: RequestInfo): Boolean {
        // offer on this unbounded queue returns true, so false only comes from the null fallback;
        // the entry waits until a request print message drains it.
        return mRequestBlockingQueue?.offer(requestInfo) ?: false
    }

    /**
     * 添加响应信息
     */
    private fun addResponse(info: ResponseInfo): Boolean {
        return mResponseBlockingQueue?.offer(info) ?: false
    }

    //====================================================
    //===============    对请求进行队列操作    ===============
    //====================================================

    /**
     * 是否有请求信息
     */
    private fun hasRequest(): Boolean {
        return !(mRequestBlockingQueue == null || mRequestBlockingQueue!!.isEmpty())
    }

    /**
     * 从队列中获取req
     */
    private fun poolRequest(): RequestInfo? {
        return mRequestBlockingQueue?.poll()
    }

    /**
     * 是否有响应信息
     */
    private fun hasResponse(): Boolean {
        return !(mResponseBlockingQueue == null
                || mResponseBlockingQueue!!.isEmpty())
    }

    /**
     * 从队列中获取resp
     */
    private fun poolResponse(): ResponseInfo? {
        return mResponseBlockingQueue?.poll()
    }

    //====================================================
    //===================    输出日志    ===================
    //====================================================

    /**
     * 对请求参数输出日志
     */
    fun printRequestInfo() {
        // One pending message is enough for any number of queued entries, because the handler
        // keeps reposting until the queue is empty; hasMessages stops duplicates piling up.
        if (mLogHandler != null && !mLogHandler!!.hasMessages(MSG_PRINT_REQUEST_LOG))
            mLogHandler!!.sendEmptyMessage(MSG_PRINT_REQUEST_LOG)
    }

    /**
     * 对响应信息输出日志
     */
    fun printResponseInfo(response: ResponseInfo) {
        // Example: two responses arrive together; the first call queues its entry and posts
        // message 1, and the second only queues because message 1 is still pending; the handler
        // logs the first, sees the queue non-empty, reposts, and logs the second.
        addResponse(response)
        if (mLogHandler != null && !mLogHandler!!.hasMessages(MSG_PRINT_RESPONSE_LOG)) {
            mLogHandler!!.sendEmptyMessage(MSG_PRINT_RESPONSE_LOG)
        }
    }

    private class LogHandler// 日志输出
    constructor(logDispatcher: LogDispatcher) : Handler(Looper.getMainLooper()) {
        // 继承Handler并以弱引用持有分发者，避免内存泄漏
        private val mWeakReference: WeakReference<LogDispatcher>

        init {
            mWeakReference = WeakReference(logDispatcher)
        }

        // Runs on the main looper, so LogHunter output is serialized there whichever thread queued
        // the entry.
        override fun handleMessage(msg: Message) {
            val logDispatcher: LogDispatcher? = mWeakReference.get()
            if (logDispatcher != null) {
                when (msg.what) {
                    MSG_PRINT_REQUEST_LOG -> {
                        val requestInfo = logDispatcher.poolRequest()
                        if (requestInfo != null) {
                            LogHunter.logRequestParams(requestInfo)
                        }
                        if (logDispatcher.hasRequest()) {
                            this.sendEmptyMessage(MSG_PRINT_REQUEST_LOG)
                        }
                    }
                    MSG_PRINT_RESPONSE_LOG -> {
                        val responseInfo = logDispatcher.poolResponse()
                        LogHunter.logResponseMsg(
                            responseInfo?.response,
                            responseInfo?.message
                        )
                        if (logDispatcher.hasResponse()) {
                            this.sendEmptyMessage(MSG_PRINT_RESPONSE_LOG)
                        }
                    }
                }
            }
        }
    }


    companion object {
        private const val MSG_PRINT_REQUEST_LOG = 0
        private const val MSG_PRINT_RESPONSE_LOG = 1

        /**
         * SYNCHRONIZED lazy builds exactly one dispatcher on first use from any thread; its
         * Handler binds to the main looper, so the calling thread needs no looper of its own.
         */
        val instance: LogDispatcher by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { LogDispatcher() }
    }
}
