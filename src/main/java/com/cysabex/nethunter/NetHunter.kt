/*
 * Provides one shared HTTP client for the app and runs requests through it, reporting progress and
 * results to a DataCallback on the main thread. The OkHttpClient is built once when the singleton
 * is created, with a pooled connection set, 30-second connect and read timeouts and three
 * interceptors. Callers pass a Bundle to setInitBackpack, which supplies the API key and
 * fingerprint and decides whether request logging is on. execute sends the request on the IO
 * dispatcher and checks the JSON "ret" field before handing the body to the callback's own parser.
 */
package com.cysabex.nethunter

import android.os.Bundle
import android.text.TextUtils
import com.cysabex.nethunter.callback.DataCallback
import com.cysabex.nethunter.interceptor.ApiHostInterceptor
import com.cysabex.nethunter.interceptor.EngineRetryInterceptor
import com.cysabex.nethunter.interceptor.RequestLogInterceptor
import com.cysabex.nethunter.request.ParamsBuilder
import com.cysabex.nethunter.response.FilterModel
import com.cysabex.nethunter.response.ResponseModel
import com.cysabex.nethunter.tool.LogDispatcher
import com.cysabex.nethunter.tool.ResponseInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

/**
 * The constructor is private, so the only instance is the one InstanceHolder creates when
 * getInstance first touches it.
 */
class NetHunter private constructor() {

    companion object {
        /**
         * The pool keeps up to 20 idle connections, each for up to 20 minutes (the unit is set
         * where the pool is built).
         */
        const val CONNECTION_POOL_MAX_IDEL = 20
        const val CONNECTION_POOL_KEEP_ALIVE = 20

        /**
         * These are the Bundle keys used with setInitBackpack; this class reads the log flag, log
         * property value, API key and fingerprint keys.
         */
        const val NETHUNTER_INIT_CONNECT_TIMEOUT = "nethunter_init_connect_timeout"
        const val NETHUNTER_INIT_READ_TIMEOUT = "nethunter_init_read_timeout"
        const val NETHUNTER_INIT_LOG_ENABLE = "nethunter_init_log_enable"
        const val NETHUNTER_INIT_LOG_PROPERTY_VALUE = "nethunter_init_log_property_value"
        const val NETHUNTER_INIT_API_KEY = "nethunter_init_api_key"
        const val NETHUNTER_INIT_FINGER_PRINT = "nethunter_init_finger_print"

        /**
         * This is the system property whose value is compared with the configured log property
         * value.
         */
        private const val KEY_REQUEST_LOG_PROPERTY = "debug.nethunter.app"

        @JvmStatic
        fun getInstance(): NetHunter {
            return InstanceHolder.instance
        }


    }

    interface NetHunterBackpack {
        fun logEnable(): Boolean
        fun logPropertyValue(): String
        fun getApiKey(): String
        fun getFingerprint(): String
    }

    private var mOkHttpClient: OkHttpClient? = null
    /**
     * This stays false until setInitBackpack runs checkRequestLogEnable.
     */
    private var isRequestLogEnable: Boolean = false

    /**
     * This is set only through setInitBackpack, so the getters check isInitialized before reading
     * it.
     */
    lateinit var mInitBackpack: Bundle
        private set


    init {
        initHttpClient()
    }

    /**
     * The explicit flag wins first. If it is off, an empty property value disables logging, and
     * otherwise the value is matched against the system property. For example, with the flag false
     * and a value of "x", logging turns on only if debug.nethunter.app is "x".
     */
    private fun checkRequestLogEnable() {
        if (mInitBackpack == null) {
            isRequestLogEnable = false
            return
        }

        if (mInitBackpack.getBoolean(NETHUNTER_INIT_LOG_ENABLE)) {
            isRequestLogEnable = true
            return
        }

        val logPropertyValue = mInitBackpack.getString(NETHUNTER_INIT_LOG_PROPERTY_VALUE)
        if (TextUtils.isEmpty(logPropertyValue)) {
            isRequestLogEnable = false
        } else {
            checkSystemProperties()
        }
    }

    // SystemProperties is a hidden API, so it is read via reflection; an empty or unreadable value counts as "none".
    private fun checkSystemProperties() {
        var propertyValue: String? = ""
        try {
            val spClazz = Class.forName("android.os.SystemProperties")
            val method = spClazz.getDeclaredMethod("get", String::class.java)
            propertyValue = method.invoke(spClazz, KEY_REQUEST_LOG_PROPERTY) as String
            if (TextUtils.isEmpty(propertyValue)) {
                propertyValue = "none"
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (TextUtils.isEmpty(propertyValue)) propertyValue = "none"
        } finally {
            if (TextUtils.isEmpty(propertyValue)) propertyValue = "none"
        }

        // Because an unset property becomes "none", a configured value of "none" enables logging
        // when the property is absent.
        isRequestLogEnable = TextUtils.equals(mInitBackpack.getString(NETHUNTER_INIT_LOG_PROPERTY_VALUE), propertyValue)
    }

    private fun initHttpClient() {
        if (mOkHttpClient == null) {
            val connectionPool = ConnectionPool(CONNECTION_POOL_MAX_IDEL, CONNECTION_POOL_KEEP_ALIVE.toLong(), TimeUnit.MINUTES)

            // Application interceptors run in the order they are added: retry, then log, then
            // host.
            mOkHttpClient = OkHttpClient().newBuilder()
                    .connectionPool(connectionPool)
                    .connectTimeout(30 * 1000, TimeUnit.MILLISECONDS)
                    .readTimeout(30 * 1000, TimeUnit.MILLISECONDS)
                    .addInterceptor(EngineRetryInterceptor())
                    .addInterceptor(RequestLogInterceptor())
                    .addInterceptor(ApiHostInterceptor())
                    .retryOnConnectionFailure(true)
                    .build()
        }
    }

    /**
     * onLoading is always delivered first. Exactly one of onError or parseData follows, each on
     * the main thread.
     */
    fun <T : ResponseModel> execute(params: ParamsBuilder, callback: DataCallback<T>) {
        GlobalScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                callback.onLoading("loading")
            }
            try {
                val response = mOkHttpClient!!.newCall(params.build()).execute()
                if (response.isSuccessful) {
                    // Reading the body as a string consumes and closes it, so it can only be read
                    // once.
                    val receive = response.body?.string()

                    val responseInfo = ResponseInfo()
                    responseInfo.response = response
                    responseInfo.message = receive
                    LogDispatcher.instance.printResponseInfo(responseInfo)

                    if (TextUtils.isEmpty(receive)) {
                        withContext(Dispatchers.Main) {
                            callback.onError(0, "Empty response")
                        }
                        return@launch
                    }

                    // The body is parsed twice: first into FilterModel to check the ret/msg
                    // envelope, then into T by the callback.
                    val filtrationModel: FilterModel = Gson().fromJson(receive, object : TypeToken<FilterModel>() {}.type)

                    if (filtrationModel.ret != 200) {
                        withContext(Dispatchers.Main) {
                            callback.onError(filtrationModel.ret, filtrationModel.msg)
                        }
                        return@launch
                    }

                    // callback.fromJson runs on the IO thread; only parseData is switched to the
                    // main thread.
                    val model = callback.fromJson(receive)
                    withContext(Dispatchers.Main) {
                        callback.parseData(model)
                    }

                } else {
                    val responseInfo = ResponseInfo()
                    responseInfo.response = response
                    responseInfo.message = response.message
                    LogDispatcher.instance.printResponseInfo(responseInfo)
                    // The failed response is closed so its connection returns to the pool.
                    response.close()

                    withContext(Dispatchers.Main) {
                        callback.onError(0, response.message)
                    }
                }
            } catch (e: Exception) {
                // Any exception, including a network failure or a JSON parse error, is reported
                // with code 0.
                withContext(Dispatchers.Main) {
                    callback.onError(0, "unexpected error:" + e.message)
                }
            }
        }
    }

    private object InstanceHolder {
        val instance = NetHunter()
    }

    fun isRequestLogEnable(): Boolean {
        return isRequestLogEnable
    }

    fun getApiKey(): String {
        if (this::mInitBackpack.isInitialized) {
            return mInitBackpack.getString(NETHUNTER_INIT_API_KEY, "")
        }

        return ""
    }

    fun getFingerprint(): String {
        if (this::mInitBackpack.isInitialized) {
            return mInitBackpack.getString(NETHUNTER_INIT_FINGER_PRINT, "")
        }

        return ""
    }

    /**
     * Replacing the Bundle re-runs the log check, so isRequestLogEnable always reflects the latest
     * Bundle.
     */
    fun setInitBackpack(backpack: Bundle) {
        mInitBackpack = backpack
        checkRequestLogEnable()
    }


}
