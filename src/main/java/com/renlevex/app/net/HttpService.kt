package com.renlevex.app.net

import com.baselib.core.json.getGson
import com.baselib.core.log.DebugLog
import com.baselib.core.thread.ThreadUtils
import com.blankj.utilcode.util.NetworkUtils
import com.google.gson.reflect.TypeToken
import app.cache.ClearCacheTask
import com.netlib.core.http.CoreCache
import app.cache.HttpClientHolder
import app.cache.JsonCache
import com.renlevex.app.BuildConfig
import com.renlevex.app.activities.aitheme.model.AiTextCreateModel
import com.renlevex.app.activities.main.model.ItemParentModel
import com.renlevex.app.activities.mine.model.PayModel
import com.renlevex.app.db.model.GoodModel
import com.renlevex.app.manager.AppItemConfig
import g.d0
import g.x
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object HttpService {
    // 后台请求线程池
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    // 是否为调试环境
    private fun isDebug(): Boolean = BuildConfig.DEBUG

    // 构造基础地址
    private fun getBaseUrl(): String = "https://api.app-server.example"

    // 广告项数据模型（供外部使用）
    data class AdItemModel(
        val position: String?,
        val type: String?,
        val imageUrl: String?,
        val linkUrl: String?,
        val title: String?,
        val titleDesc: String?,
        val content: String?,
        val duration: Int?,
        val asCfg: List<AiTextCreateModel>?
    )

    /**
     * Runs on the shared background pool and returns immediately. The result is delivered later
     * through callback on the main thread.
     */
    fun fetchItemParents(callback: (IBaseResp<List<ItemParentModel>>?) -> Unit) {
        executor.execute(FetchItemParents(callback))
    }

    fun fetchAiCreateConfigs(callback: (IBaseResp<List<AiTextCreateModel>>?) -> Unit) {
        executor.execute(FetchAiCreateConfigs(callback))
    }

    fun createPreOrder(goodId: String, payType: String, callback: (IBaseResp<PayModel>?) -> Unit) {
        executor.execute(CreatePreOrder(goodId,payType,callback))
    }

    fun commonDelete(id: String) {
        executor.execute(CommonDelete(id))
    }

    private class FetchItemParents(private val callback: (IBaseResp<List<ItemParentModel>>?) -> Unit) : Runnable {
        override fun run() {
            val client = HttpClientHolder
            val url = getBaseUrl() + "/item/parents"
            val params = HashMap<String, String>()
            // The cache key is derived from the URL and the params map. Adding a query parameter
            // here changes the key, so entries stored under the old key are no longer hit.
            val cacheKey = client.buildCacheKey(url, params)

            var resp: IBaseResp<List<ItemParentModel>>? = null
            val cached = JsonCache.get(cacheKey)
            // A cached entry short-circuits the network entirely: while JsonCache holds this key,
            // the server is not asked again. A cached string that no longer parses is treated as a
            // miss and falls through to a fresh request.
            if (!cached.isNullOrEmpty()) {
                try {
                    resp = getGson().fromJson(cached, object: TypeToken<IBaseResp<List<ItemParentModel>>>() {}.type)
                    DebugLog.log(JsonCache.getTag(), "从缓存获取key：$cacheKey;value=$cached")
                } catch (e: Exception) {
                    e.printStackTrace()
                    resp = null
                }
            }

            if (resp == null) {
                val requestBuilder = d0.a()
                val urlBuilder = x.l.e(url)
                    .k()
                // params is empty for this endpoint, so no query parameters are appended. The loop
                // only matters if entries are added above.
                if (params.isNotEmpty()) {
                    for ((key, value) in params) {
                        urlBuilder.b(key, value)
                    }
                }
                val request = requestBuilder.j(urlBuilder.c()).b()

                val body = client.execute(request)

                resp = if (!body.isNullOrEmpty()) {
                    try {
                        getGson().fromJson(body, object: TypeToken<IBaseResp<List<ItemParentModel>>>() {}.type)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                } else null

                // A null here covers three cases: an empty body, a null body, and a body that does
                // not parse. All three give the same network error code and message, so the caller
                // cannot tell them apart.
                if (resp == null) {
                    val msg = "网络或链接错误，请重试"
                    // The clear-cache task is posted to the main thread only when NetworkUtils.c()
                    // is false. When that check is true, the error response is still built and
                    // delivered.
                    if(!NetworkUtils.c()) {
                        ThreadUtils.runOnMain(ClearCacheTask(msg))
                    }
                    resp = IBaseResp(CoreCache.getErrorCodeNetwork(), msg)
                }else{
                    // Only a response that passes verify() is written to the cache, so a failed
                    // server answer is never replayed on the next call. A response that fails
                    // verify() still reaches the callback, with its data cleared and its message
                    // kept.
                    if (resp.verify()) {
                        val json = getGson().toJson(resp)
                        JsonCache.put(cacheKey, json)
                    } else {
                        resp.setData(null)
                    }
                }
            }

            // The callback always runs on the main thread and always receives a non-null response.
            // The value is either cached data, server data, or the synthetic network error built
            // above.
            ThreadUtils.runOnMain(ItemParentsCallback(callback, resp))
        }

        /**
         * Holds the response so it can be handed to the callback once the main thread runs this
         * task.
         */
        private class ItemParentsCallback(private val callback: (IBaseResp<List<ItemParentModel>>?) -> Unit, private val resp: IBaseResp<List<ItemParentModel>>?) : () -> Unit {
            override fun invoke() {
                callback(resp)
            }
        }
    }

    private class FetchAiCreateConfigs(private val callback: (IBaseResp<List<AiTextCreateModel>>?) -> Unit) : Runnable {
        override fun run() {
            val client = HttpClientHolder
            val url = getBaseUrl() + "/ai/getAiCreateConfigs"
            val params = HashMap<String, String>()
            val cacheKey = client.buildCacheKey(url, params)

            var resp: IBaseResp<List<AiTextCreateModel>>? = null
            val cached = JsonCache.get(cacheKey)
            // Same cache-first flow as the item parents fetch. A hit skips the network request and
            // the verify() check.
            if (!cached.isNullOrEmpty()) {
                try {
                    resp = getGson().fromJson(cached, object: TypeToken<IBaseResp<List<AiTextCreateModel>>>() {}.type)
                    DebugLog.log(JsonCache.getTag(), "从缓存获取key：$cacheKey;value=$cached")
                } catch (e: Exception) {
                    e.printStackTrace()
                    resp = null
                }
            }

            if (resp == null) {
                val requestBuilder = d0.a()
                val urlBuilder = x.l.e(url)
                    .k()
                if (params.isNotEmpty()) {
                    for ((key, value) in params) {
                        urlBuilder.b(key, value)
                    }
                }
                val request = requestBuilder.j(urlBuilder.c()).b()

                val body = client.execute(request)

                resp = if (!body.isNullOrEmpty()) {
                    try {
                        getGson().fromJson(body, object: TypeToken<IBaseResp<List<AiTextCreateModel>>>() {}.type)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                } else null

                if (resp == null) {
                    val msg = "网络或链接错误，请重试"
                    if(!NetworkUtils.c()) {
                        ThreadUtils.runOnMain(ClearCacheTask(msg))
                    }
                    resp = IBaseResp(CoreCache.getErrorCodeNetwork(), msg)
                }else{
                    // Only verified responses are cached; an unverified one is passed on with its
                    // data cleared.
                    if (resp.verify()) {
                        val json = getGson().toJson(resp)
                        JsonCache.put(cacheKey, json)
                    } else {
                        resp.setData(null)
                    }
                }
            }

            ThreadUtils.runOnMain(AiCreateConfigsCallback(callback, resp))
        }

        private class AiCreateConfigsCallback(private val callback: (IBaseResp<List<AiTextCreateModel>>?) -> Unit, private val resp: IBaseResp<List<AiTextCreateModel>>?) : () -> Unit {
            override fun invoke() {
                callback(resp)
            }
        }
    }


    /**
     * Creating a pre-order is never cached, because each call must reach the server. The
     * parameters are sent as a form body rather than as query parameters.
     */
    private class CreatePreOrder(private val goodId: String, private val payType: String, private val callback: (IBaseResp<PayModel>?) -> Unit) : Runnable {
        override fun run() {
            val client = HttpClientHolder
            val url = getBaseUrl() + "/order/createPreOrder2"
            val params = HashMap<String, String>()
            params["goodId"] = goodId
            // source is always sent as "1"; only goodId and payType vary per call.
            params["source"] = "1"
            params["payType"] = payType

            var resp: IBaseResp<PayModel>?

            // 以表单方式提交参数
            val requestBuilder = d0.a()
            val formBuilder = g.u.a()
            requestBuilder.i(url)
            for ((key, value) in params) {
                formBuilder.a(key, value)
            }
            requestBuilder.f(formBuilder.c())
            val request = requestBuilder.b()

            val body = client.execute(request)

            resp = if (!body.isNullOrEmpty()) {
                try {
                    getGson().fromJson(body, object: TypeToken<IBaseResp<PayModel>>() {}.type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else null

            if (resp == null) {
                val msg = "网络或链接错误，请重试"
                if(!NetworkUtils.c()) {
                    ThreadUtils.runOnMain(ClearCacheTask(msg))
                }
                resp = IBaseResp(CoreCache.getErrorCodeNetwork(), msg)
            }else{
                // An unverified order response keeps its code and message but has its data
                // cleared, so the callback must check the response before reading data.
                if (!resp.verify()) {
                    resp.setData(null)
                }
            }

            ThreadUtils.runOnMain(PayCallback(callback, resp))
        }

        private class PayCallback(private val callback: (IBaseResp<PayModel>?) -> Unit, private val resp: IBaseResp<PayModel>?) : () -> Unit {
            override fun invoke() {
                callback(resp)
            }
        }
    }

    /**
     * Has no callback, so the caller never learns the outcome; the response is only parsed and
     * possibly cached.
     */
    private class CommonDelete(private val id: String) : Runnable {
        override fun run() {
            // 调试环境使用单独的服务地址
            val url = (if (isDebug()) "https://files.app-server.example" else getBaseUrl()) + "/other/file/commonDelete/" + id
            val client = HttpClientHolder
            val params = HashMap<String, String>()
            // The key includes the id through the URL, so each id has its own cache entry.
            val cacheKey = client.buildCacheKey(url, params)

            var resp: IBaseResp<List<AdItemModel>>? = null
            val cached = JsonCache.get(cacheKey)
            // A cached entry for this id makes the call return without sending any request.
            if (!cached.isNullOrEmpty()) {
                try {
                    resp = getGson().fromJson(cached, object: TypeToken<IBaseResp<List<AdItemModel>>>() {}.type)
                    DebugLog.log(JsonCache.getTag(), "从缓存获取key：$cacheKey;value=$cached")
                } catch (e: Exception) {
                    e.printStackTrace()
                    resp = null
                }
            }


            if (resp == null) {
                val requestBuilder = d0.a()
                val urlBuilder = x.l.e(url)
                    .k()
                if (params.isNotEmpty()) {
                    for ((key, value) in params) {
                        urlBuilder.b(key, value)
                    }
                }
                val request = requestBuilder.j(urlBuilder.c()).b()

                val body = client.execute(request)

                resp = if (!body.isNullOrEmpty()) {
                    try {
                        getGson().fromJson(body, object: TypeToken<IBaseResp<List<AdItemModel>>>() {}.type)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                } else null

                if (resp == null) {
                    val msg = "网络或链接错误，请重试"
                    if(!NetworkUtils.c()) {
                        ThreadUtils.runOnMain(ClearCacheTask(msg))
                    }
                    resp = IBaseResp(CoreCache.getErrorCodeNetwork(), msg)
                }else{
                    if (resp.verify()) {
                        val json = getGson().toJson(resp)
                        JsonCache.put(cacheKey, json)
                    } else {
                        resp.setData(null)
                    }
                }
            }
        }
    }

    fun fetchAppConfigs(callback: (List<AppItemConfig>?) -> Unit) {
        executor.execute(FetchAppConfigs(callback))
    }

    /**
     * Always hits the network and never reads or writes JsonCache, so every call reflects the
     * current server config.
     */
    private class FetchAppConfigs(private val callback: (List<AppItemConfig>?) -> Unit) : Runnable {
        override fun run() {
            val client = HttpClientHolder
            val url = getBaseUrl() + "/other/getAppConfigs"
            val params = HashMap<String, String>()

            var resp: IBaseResp<List<AppItemConfig>>?

            val requestBuilder = d0.a()
            val urlBuilder = x.l.e(url)
                .k()
            if (params.isNotEmpty()) {
                for ((key, value) in params) {
                    urlBuilder.b(key, value)
                }
            }
            val request = requestBuilder.j(urlBuilder.c()).b()

            val body = client.execute(request)

            resp = if (!body.isNullOrEmpty()) {
                try {
                    getGson().fromJson(body, object: TypeToken<IBaseResp<List<AppItemConfig>>>() {}.type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else null

            if (resp == null) {
                val msg = "网络或链接错误，请重试"
                if(!NetworkUtils.c()) {
                    ThreadUtils.runOnMain(ClearCacheTask(msg))
                }
                resp = IBaseResp(CoreCache.getErrorCodeNetwork(), msg)
            }else{
                // An unverified response reaches the callback as null data, the same as a network
                // failure, because only getData() is passed on.
                if (!resp.verify()) {
                    resp.setData(null)
                }
            }

            ThreadUtils.runOnMain(AppConfigsCallback(resp, callback))
        }

        /**
         * Passes only the data list, so the callback sees null both for failures and for
         * unverified responses. The message is dropped.
         */
        private class AppConfigsCallback(private val resp: IBaseResp<List<AppItemConfig>>?, private val callback: (List<AppItemConfig>?) -> Unit) : () -> Unit {
            override fun invoke() {
                callback(resp?.getData())
            }
        }
    }

    /**
     * callback may be null; the request still runs and its result may still be cached.
     */
    fun fetchGoodList(pageNum: Int, pageSize: Int, callback: ((data: List<GoodModel>?, msg: String?) -> Unit)?) {
        executor.execute(FetchGoodList(pageNum, pageSize, callback))
    }

    private class FetchGoodList(private val pageNum: Int, private val pageSize: Int, private val callback: ((data: List<GoodModel>?, msg: String?) -> Unit)?) : Runnable {
        override fun run() {
            val client = HttpClientHolder
            val url = getBaseUrl() + "/order/goodlist"
            val params = HashMap<String, String>()
            params["pageNum"] = pageNum.toString()
            params["pageSize"] = pageSize.toString()
            // The page number and size are part of the cache key. For example,
            // pageNum=1,pageSize=20 and pageNum=2,pageSize=20 are cached separately.
            val cacheKey = client.buildCacheKey(url, params)

            var resp: IBaseResp<List<GoodModel>>? = null
            val cached = JsonCache.get(cacheKey)
            // Once a page is cached, the same page and size are served from the cache until
            // JsonCache drops the entry.
            if (!cached.isNullOrEmpty()) {
                try {
                    resp = getGson().fromJson(cached, object: TypeToken<IBaseResp<List<GoodModel>>>() {}.type)
                    DebugLog.log(JsonCache.getTag(), "从缓存获取key：$cacheKey;value=$cached")
                } catch (e: Exception) {
                    e.printStackTrace()
                    resp = null
                }
            }

            if (resp == null) {
                val requestBuilder = d0.a()
                val urlBuilder = x.l.e(url)
                    .k()
                if (params.isNotEmpty()) {
                    for ((key, value) in params) {
                        urlBuilder.b(key, value)
                    }
                }
                val request = requestBuilder.j(urlBuilder.c()).b()

                val body = client.execute(request)

                resp = if (!body.isNullOrEmpty()) {
                    try {
                        getGson().fromJson(body, object: TypeToken<IBaseResp<List<GoodModel>>>() {}.type)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                } else null

                if (resp == null) {
                    val msg = "网络或链接错误，请重试"
                    if(!NetworkUtils.c()) {
                        ThreadUtils.runOnMain(ClearCacheTask(msg))
                    }
                    resp = IBaseResp(CoreCache.getErrorCodeNetwork(), msg)
                }else{
                    // Only verified pages are stored; an unverified page is delivered with null
                    // data and its server message.
                    if (resp.verify()) {
                        val json = getGson().toJson(resp)
                        JsonCache.put(cacheKey, json)
                    } else {
                        resp.setData(null)
                    }
                }
            }

            ThreadUtils.runOnMain(GoodListCallback(callback, resp))
        }
    }

    /**
     * Passes data and message separately, so on a network failure the callback gets null data plus
     * the error message built above.
     */
    private class GoodListCallback(private val callback: ((List<GoodModel>?, String?) -> Unit)?, private val resp: IBaseResp<List<GoodModel>>?) : () -> Unit {
        override fun invoke() {
            // The null-safe call means a missing callback simply discards the result.
            callback?.invoke(resp?.getData(), resp?.getMsg())
        }
    }

}
