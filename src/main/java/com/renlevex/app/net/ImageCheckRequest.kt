/*
 * Sends the parameter map as a JSON body to the image-check endpoint and forwards the reply to
 * ImageCheckDelivery via runOnMain. Gson turns params into JSON, JsonRequestBody wraps it,
 * client.execute returns the body text, and ImageCheckRespToken supplies the parse type. An empty
 * or unparsable body is replaced by a network-error IBaseResp, and a reply that fails verify() has
 * its data set to null. startTime is only carried through for the delivery's timing log.
 */
package com.renlevex.app.net

import app.network.JsonRequestBody
import app.cache.AppConfig
import app.cache.ShowToastTask
import app.cache.HttpClientHolder
import com.blankj.utilcode.util.NetworkUtils
import com.renlevex.app.activities.chat.model.ChatRespContent
import kotlin.jvm.internal.Ref
import okhttp3.Request
import app.common.GsonUtil
import app.util.thread.runOnMain

/**
 * 图片检查请求
 */
internal class ImageCheckRequest(
    private val params: HashMap<String, String>,
    private val startTime: Ref.LongRef,
    private val callback: (String?, ChatRespContent?) -> Unit
) : () -> Unit {
    override fun invoke() {
        val resultRef = Ref.ObjectRef<IBaseResp<ChatRespContent>?>()
        val client = HttpClientHolder
        val url = HttpService.getBaseUrl() + "/ai/checkImg"
        val requestBuilder = Request.Builder().url(url)
        //请求msg调整成json格式，json的body请求模式
        val requestMediaTypeBuilder = JsonRequestBody()
        // A map of String to String serializes to a flat JSON object of string fields.
        val json = GsonUtil.gson.toJson(params)
        requestMediaTypeBuilder.setJson(json)
        // 使用 build() 生成 RequestBody
        requestBuilder.post(requestMediaTypeBuilder.toRequestBody())
        //执行网络请求
        val request = requestBuilder.build()
        //执行同步
        val responseBody = client.execute(request)
        //判断提取的结果
        var result: IBaseResp<ChatRespContent>? = null
        // Both an empty body and a Gson exception leave result null, which routes the flow into
        // the fallback branch below.
        if (!responseBody.isNullOrEmpty()) {
            try {
                //执行json转对象
                result = GsonUtil.gson.fromJson(responseBody, ImageCheckRespToken().type)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        //判断请求类型
        if (result == null) {
            // 不是服务器返回的数据；可能是网络链接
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
            result = IBaseResp(
                AppConfig.errorCodeNetwork,
                errorDisplay.element
            )
        } else {
            //判断提取的结果
            if (!result.verify()) {
                // 是否请求错误
                result.data = null
            }
        }
        // result cannot be null here. Clearing data on a failed verify() is what keeps
        // ImageCheckDelivery from charging a chat count for a rejected reply.
        resultRef.element = result

        //切换到主线程
        runOnMain(
            ImageCheckDelivery(
                resultRef, startTime, callback
            )
        )
    }

}
