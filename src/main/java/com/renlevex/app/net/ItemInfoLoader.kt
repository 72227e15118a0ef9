/*
 * Loads item info for one item and type, preferring a JSON cache over the network. invoke builds a
 * cache key from the URL and a type parameter, tries to parse the cached string, and issues a GET
 * with type as a query parameter only on a miss or a parse failure. A fresh reply that passes
 * verify() is written back to JsonCache under the same key, while other replies have their data
 * cleared. A missing or unparsable body becomes a network-error result. Whatever ends up in
 * resultRef is delivered by ItemInfoCallbackRunner via runOnMain.
 */
package com.renlevex.app.net

import app.cache.AppConfig
import app.cache.ShowToastTask
import app.cache.HttpClientHolder
import app.cache.JsonCache
import com.blankj.utilcode.util.NetworkUtils
import com.renlevex.app.activities.main.model.ItemInfoModel
import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import app.common.GsonUtil
import app.logging.DebugLog
import app.util.thread.runOnMain

/**
 * 条目信息加载任务
 */
class ItemInfoLoader(
    private val itemId: String,
    private val type: String,
    private val callback: (IBaseResp<List<ItemInfoModel>>?) -> Unit
) : () -> Unit {

    override fun invoke() {
        val client = HttpClientHolder
        val url = HttpService.getBaseUrl() + "/item/infos/$itemId"
        val resultRef = Ref.ObjectRef<IBaseResp<List<ItemInfoModel>>?>()
        //1、先走缓存去拿
        val params = HashMap<String, String>()
        params["type"] = type
        // The same key is used both for this read and for the write after a good network reply, so
        // url and params must be identical both times.
        val cacheKey = client.buildCacheKey(url, params)
        val valueStr = JsonCache.get(cacheKey)
        if (!valueStr.isNullOrEmpty()) {
            try {
                // 执行json转对象
                resultRef.element =
                    GsonUtil.gson.fromJson(valueStr, ItemInfoCacheType().type)
                DebugLog
                    .debug(JsonCache.tag, "从缓存获取key：$cacheKey;value=$valueStr")
            } catch (e: Exception) {
                //这里如果出现异常，解析肯定失败，使用一下默认带逻辑去请求一遍
                e.printStackTrace()
                // Nulling the holder forces the network path below. A cached entry that parses is
                // returned without being checked by verify().
                resultRef.element = null
            }
        }

        //2、走网络去拿
        if (resultRef.element == null) {
            //执行网络请求
            val urlBuilder = url.toHttpUrl().newBuilder()
            // type is added to the query string, so type "a" turns /item/infos/<itemId> into
            // /item/infos/<itemId>?type=a.
            for ((key, value) in params) {
                urlBuilder.addQueryParameter(key, value)
            }
            val requestBuilder = Request.Builder()
            requestBuilder.url(urlBuilder.build())
            //执行同步
            val request = requestBuilder.build()
            val responseBody = client.execute(request)
            //判断提取的结果
            var result: IBaseResp<List<ItemInfoModel>>? = null
            if (!responseBody.isNullOrEmpty()) {
                try {
                    //执行json转对象
                    result = GsonUtil.gson.fromJson(responseBody, ItemInfoResponseType().type)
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
                // The toast task runs only when the device reports no connection; a parse
                // failure while online only gives the error result.
                if (!NetworkUtils.isConnected()) {
                    toastTask = ShowToastTask(errorDisplay.element)
                    runOnMain(toastTask)
                }

                // 创建一个结果，返回到主线程时用来回调
                result = IBaseResp<List<ItemInfoModel>>(
                    AppConfig.errorCodeNetwork,
                    errorDisplay.element
                )
            } else {
                //如果可以通过验证（即需要的业务数据成功拿到了）；那么将结果放入本地缓存
                if (result.verify()) {
                    // The whole verified response is re-serialized and cached, so the next call
                    // for this key returns it without a request.
                    JsonCache
                        .put(cacheKey, GsonUtil.gson.toJson(result))
                } else {
                    result.data = null
                }
            }
            resultRef.element = result
        }

        //切回到主线程
        runOnMain(ItemInfoCallbackRunner(callback, resultRef))
    }

}
