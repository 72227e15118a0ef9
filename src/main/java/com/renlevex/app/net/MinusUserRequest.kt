/*
 * Calls /user/minus/1 with a GET and reports the parsed reply to a callback. invoke waits on
 * client.execute and parses the body as a generic IBaseResp. When the body is missing or cannot be
 * parsed, it substitutes a network-error IBaseResp<Any>. A reply that fails verify() has its data
 * cleared. The result is stored in resultRef and delivered by MinusUserDelivery through runOnMain.
 */
package com.renlevex.app.net

import app.cache.AppConfig
import app.cache.ShowToastTask
import app.cache.HttpClientHolder
import com.blankj.utilcode.util.NetworkUtils
import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import app.common.GsonUtil
import app.util.thread.runOnMain

/**
 * /user/minus/1 请求
 */
class MinusUserRequest(
    private val callback: (IBaseResp<*>?) -> Unit
) : () -> Unit {

    override fun invoke() {
        val client = HttpClientHolder
        val url = HttpService.getBaseUrl() + "/user/minus/1"
        val resultRef = Ref.ObjectRef<IBaseResp<*>?>()

        //执行网络请求
        val params = HashMap<String, String>()
        // params is empty, so no query parameters are added and the URL stays as built.
        val urlBuilder = url.toHttpUrl().newBuilder()
        for ((key, value) in params) {
            urlBuilder.addQueryParameter(key, value)
        }
        // No method is set on the builder, so OkHttp sends a GET.
        val requestBuilder = Request.Builder()
        requestBuilder.url(urlBuilder.build())
        //执行同步
        val request = requestBuilder.build()
        val responseBody = client.execute(request)
        //判断提取的结果
        var result: IBaseResp<*>? = null
        // Null, empty and unparsable bodies all leave result null and lead into the error branch.
        if (!responseBody.isNullOrEmpty()) {
            try {
                //json对象转对象
                result = GsonUtil.gson.fromJson(responseBody, MinusUserRespToken().type)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (result == null) {
            // 1、不是服务器返回的数据；可能是网络链接
            val errorDisplay = Ref.ObjectRef<String>()
            errorDisplay.element = "网络或链接错误，请重试"

            // 没有网络时，在主线程执行 ShowToastTask
            var toastTask: ShowToastTask? = null
            // The toast task runs only when the device reports no connection.
            if (!NetworkUtils.isConnected()) {
                toastTask = ShowToastTask(errorDisplay.element)
                runOnMain(toastTask)
            }

            // 创建一个结果，返回到主线程时用来回调
            result = IBaseResp<Any>(
                AppConfig.errorCodeNetwork,
                errorDisplay.element
            )
        } else {
            //继续判断请求的结果是否正确
            if (!result.verify()) {
                // 2、是否请求错误
                result.data = null
            }
        }
        resultRef.element = result

        //切回到主线程
        runOnMain(MinusUserDelivery(callback, resultRef))
    }

}
