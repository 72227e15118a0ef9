/*
 * Wraps the app's backend endpoints in one singleton whose request methods hand a task either to
 * the private cached thread pool or to postToIoThread. The exceptions are getBaseUrl,
 * getDownloadUrl, getMimeTypeOf and queryCozeExecute, which run on the caller's thread. The tasks
 * shown here build an OkHttp request, which is a GET with query parameters, a POST form body or a
 * POST JSON body. They run it synchronously through HttpClientHolder.execute and parse the body
 * with GsonUtil.gson into an IBaseResp. An empty body or a parse failure becomes an IBaseResp
 * carrying AppConfig.errorCodeNetwork and a fixed message, with a toast only when NetworkUtils
 * reports no connection. A reply that fails verify() keeps its code and msg but loses its data.
 * Several tasks first read JsonCache under a key from HttpClientHolder.buildCacheKey and write
 * back only verified replies. Results reach callers through runOnMain or postToMainThread, and
 * some deliveries also update UserStore.
 */
package com.renlevex.app.net

import app.analysis.model.RecognitionResult
import app.cache.AppConfig
import app.cache.ShowToastTask
import app.cache.HttpClientHolder
import app.cache.JsonCache
import app.cache.payload.TemplatePayload
import app.common.GsonUtil
import app.logging.DebugLog
import app.manager.UserStore
import app.network.JsonRequestBody
import app.util.thread.postToIoThread
import app.util.thread.postToMainThread
import app.util.thread.runOnMain
import com.blankj.utilcode.util.NetworkUtils
import com.google.gson.reflect.TypeToken
import com.renlevex.app.BuildConfig
import com.renlevex.app.activities.aitheme.model.AiTextCreateModel
import com.renlevex.app.activities.chat.model.ChatRespContent
import com.renlevex.app.activities.main.model.ItemInfoConfig
import com.renlevex.app.activities.main.model.ItemInfoModel
import com.renlevex.app.activities.main.model.ItemParentModel
import com.renlevex.app.activities.mine.model.PayModel
import com.renlevex.app.db.model.GoodModel
import com.renlevex.app.db.model.TemplateModel
import com.renlevex.app.db.model.UserModel
import com.renlevex.app.db.model.UserVipSaleModel
import com.renlevex.app.manager.AppItemConfig
import com.renlevex.app.manager.StatisticsModel
import com.selladex.lib_base.net.IResp
import com.selladex.lib_base.utils.IKeepAll
import java.io.File
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * HTTP服务层
 * 封装API请求的业务方法
 * 请求流程：构建URL → 检查缓存 → 执行HTTP请求 → 解析JSON → 校验响应 → 写入缓存 → ThreadUtils回调
 */
object HttpService {
    // 后台请求线程池
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    // 是否为调试环境
    val isDebug: Boolean get() = BuildConfig.DEBUG

    // 构造基础地址
    fun getBaseUrl(): String = BASE_URL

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
     * Runs FetchItemParents on the cached thread pool, which starts a new thread whenever no idle
     * one is free, so concurrent calls do not wait for each other. The callback receives a cached
     * response whenever JsonCache holds a parseable entry for /item/parents.
     */
    fun fetchItemParents(callback: (IBaseResp<List<ItemParentModel>>?) -> Unit) {
        executor.execute(FetchItemParents(callback))
    }

    /**
     * Uses the same pool and the same cache-first flow as fetchItemParents, for
     * /ai/getAiCreateConfigs. fetchAiTextTemplates runs the identical task on the IO thread
     * instead.
     */
    fun fetchAiCreateConfigs(callback: (IBaseResp<List<AiTextCreateModel>>?) -> Unit) {
        executor.execute(FetchAiCreateConfigs(callback))
    }

    /**
     * Queues a form POST to /order/createPreOrder2 on the pool. This path never reads or writes
     * JsonCache, so every call reaches the server.
     */
    fun createPreOrder(goodId: String, payType: String, callback: (IBaseResp<PayModel>?) -> Unit) {
        executor.execute(CreatePreOrder(goodId,payType,callback))
    }

    /**
     * Queues CommonDelete on the pool. The method takes no callback, so the caller gets no result
     * back.
     */
    fun commonDelete(id: String) {
        executor.execute(CommonDelete(id))
    }

    /**
     * Fetches /item/parents cache-first: a parseable JsonCache entry is returned as is, and
     * otherwise one GET is sent. The outcome, whether cached, fresh or a built error response, is
     * posted through runOnMain, so the callback receives a non-null value.
     */
    private class FetchItemParents(private val callback: (IBaseResp<List<ItemParentModel>>?) -> Unit) : Runnable {
        override fun run() {
            val client = HttpClientHolder
            val url = getBaseUrl() + "/item/parents"
            val params = HashMap<String, String>()
            // params stays empty, so the key depends on the URL alone. The same key is used for
            // the read below and for the write after a verified reply.
            val cacheKey = client.buildCacheKey(url, params)

            var resp: IBaseResp<List<ItemParentModel>>? = null
            val cached = JsonCache.get(cacheKey)
            // A null or empty entry skips parsing. A corrupt entry throws inside fromJson, is
            // caught, and leaves resp null, so the network path runs instead of failing.
            if (!cached.isNullOrEmpty()) {
                try {
                    // The anonymous TypeToken subclass keeps the full generic type, so Gson builds
                    // ItemParentModel objects inside the list rather than plain maps.
                    resp = GsonUtil.gson.fromJson(cached, object: TypeToken<IBaseResp<List<ItemParentModel>>>() {}.type)
                    DebugLog.debug(JsonCache.tag, "从缓存获取key：$cacheKey;value=$cached")
                } catch (e: Exception) {
                    e.printStackTrace()
                    resp = null
                }
            }

            // Reached on a cache miss or after a corrupt entry.
            if (resp == null) {
                val requestBuilder = Request.Builder()
                val urlBuilder = url.toHttpUrl()
                    .newBuilder()
                // With no parameters the loop adds nothing, and the URL stays exactly as
                // concatenated.
                if (params.isNotEmpty()) {
                    for ((key, value) in params) {
                        urlBuilder.addQueryParameter(key, value)
                    }
                }
                val request = requestBuilder.url(urlBuilder.build()).build()

                // Blocks this pool thread until the call ends. A null or empty string is handled
                // below the same way as a body that fails to parse.
                val body = client.execute(request)

                resp = if (!body.isNullOrEmpty()) {
                    try {
                        GsonUtil.gson.fromJson(body, object: TypeToken<IBaseResp<List<ItemParentModel>>>() {}.type)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                } else null

                // resp is null here both for an empty body and for a parse failure. The toast is
                // shown only when the device is offline, but the error response is built in both
                // cases.
                if (resp == null) {
                    val msg = "网络或链接错误，请重试"
                    if(!NetworkUtils.isConnected()) {
                        runOnMain(ShowToastTask(msg))
                    }
                    resp = IBaseResp(AppConfig.errorCodeNetwork, msg)
                }else{
                    // Only verified replies are cached. An unverified one keeps its code and msg,
                    // loses its data and stays out of the cache, so the next call asks the server
                    // again.
                    if (resp.verify()) {
                        val json = GsonUtil.gson.toJson(resp)
                        JsonCache.put(cacheKey, json)
                    } else {
                        resp.data = null
                    }
                }
            }

            // ItemParentsCallback carries the captured callback and the response together to the
            // thread that runOnMain uses.
            runOnMain(ItemParentsCallback(callback, resp))
        }

        private class ItemParentsCallback(private val callback: (IBaseResp<List<ItemParentModel>>?) -> Unit, private val resp: IBaseResp<List<ItemParentModel>>?) : () -> Unit {
            override fun invoke() {
                callback(resp)
            }
        }
    }

    /**
     * Mirrors FetchItemParents step for step, with /ai/getAiCreateConfigs and a
     * List<AiTextCreateModel> payload. The cache key again comes from the URL alone, and a reply
     * is cached only after verify() succeeds.
     */
    private class FetchAiCreateConfigs(private val callback: (IBaseResp<List<AiTextCreateModel>>?) -> Unit) : Runnable {
        override fun run() {
            val client = HttpClientHolder
            val url = getBaseUrl() + "/ai/getAiCreateConfigs"
            val params = HashMap<String, String>()
            val cacheKey = client.buildCacheKey(url, params)

            var resp: IBaseResp<List<AiTextCreateModel>>? = null
            val cached = JsonCache.get(cacheKey)
            if (!cached.isNullOrEmpty()) {
                try {
                    resp = GsonUtil.gson.fromJson(cached, object: TypeToken<IBaseResp<List<AiTextCreateModel>>>() {}.type)
                    DebugLog.debug(JsonCache.tag, "从缓存获取key：$cacheKey;value=$cached")
                } catch (e: Exception) {
                    e.printStackTrace()
                    resp = null
                }
            }

            if (resp == null) {
                val requestBuilder = Request.Builder()
                val urlBuilder = url.toHttpUrl()
                    .newBuilder()
                if (params.isNotEmpty()) {
                    for ((key, value) in params) {
                        urlBuilder.addQueryParameter(key, value)
                    }
                }
                val request = requestBuilder.url(urlBuilder.build()).build()

                val body = client.execute(request)

                resp = if (!body.isNullOrEmpty()) {
                    try {
                        GsonUtil.gson.fromJson(body, object: TypeToken<IBaseResp<List<AiTextCreateModel>>>() {}.type)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                } else null

                if (resp == null) {
                    val msg = "网络或链接错误，请重试"
                    if(!NetworkUtils.isConnected()) {
                        runOnMain(ShowToastTask(msg))
                    }
                    resp = IBaseResp(AppConfig.errorCodeNetwork, msg)
                }else{
                    if (resp.verify()) {
                        val json = GsonUtil.gson.toJson(resp)
                        JsonCache.put(cacheKey, json)
                    } else {
                        resp.data = null
                    }
                }
            }

            runOnMain(AiCreateConfigsCallback(callback, resp))
        }

        private class AiCreateConfigsCallback(private val callback: (IBaseResp<List<AiTextCreateModel>>?) -> Unit, private val resp: IBaseResp<List<AiTextCreateModel>>?) : () -> Unit {
            override fun invoke() {
                callback(resp)
            }
        }
    }


    /**
     * Sends goodId, a fixed source of "1" and payType as a form POST, with no cache lookup.
     * createPreOrder runs it on the pool, and createPayOrder runs it on the IO thread through run.
     */
    private class CreatePreOrder(private val goodId: String, private val payType: String, private val callback: (IBaseResp<PayModel>?) -> Unit) : Runnable {
        override fun run() {
            val client = HttpClientHolder
            val url = getBaseUrl() + "/order/createPreOrder2"
            val params = HashMap<String, String>()
            params["goodId"] = goodId
            params["source"] = "1"
            params["payType"] = payType

            var resp: IBaseResp<PayModel>?

            // 以表单方式提交参数
            val requestBuilder = Request.Builder()
            val formBuilder = FormBody.Builder()
            requestBuilder.url(url)
            // HashMap iteration order decides the order of the form fields, and that order need
            // not match the order in which they were put in above.
            for ((key, value) in params) {
                formBuilder.add(key, value)
            }
            requestBuilder.post(formBuilder.build())
            val request = requestBuilder.build()

            val body = client.execute(request)

            resp = if (!body.isNullOrEmpty()) {
                try {
                    GsonUtil.gson.fromJson(body, object: TypeToken<IBaseResp<PayModel>>() {}.type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else null

            // A blank body or unparseable JSON ends here with errorCodeNetwork and the fixed
            // message, so the callback gets a non-null response even when the device is offline.
            if (resp == null) {
                val msg = "网络或链接错误，请重试"
                if(!NetworkUtils.isConnected()) {
                    runOnMain(ShowToastTask(msg))
                }
                resp = IBaseResp(AppConfig.errorCodeNetwork, msg)
            }else{
                // With no cache involved, a failed verify() only clears data; code and msg still
                // reach the callback.
                if (!resp.verify()) {
                    resp.data = null
                }
            }

            runOnMain(PayCallback(callback, resp))
        }

        private class PayCallback(private val callback: (IBaseResp<PayModel>?) -> Unit, private val resp: IBaseResp<PayModel>?) : () -> Unit {
            override fun invoke() {
                callback(resp)
            }
        }
    }

    /**
     * GETs /other/file/commonDelete/ followed by id and parses the reply as a list of AdItemModel,
     * using the same cache-first steps as the fetch tasks. A verified reply is stored under a key
     * built from that URL, so a later call with the same id and a readable cache entry sends no
     * request. No callback is posted.
     */
    private class CommonDelete(private val id: String) : Runnable {
        override fun run() {
            // 调试环境使用单独的服务地址
            val url = (if (isDebug) "https://files.app-server.example" else getBaseUrl()) + "/other/file/commonDelete/" + id
            val client = HttpClientHolder
            val params = HashMap<String, String>()
            val cacheKey = client.buildCacheKey(url, params)

            var resp: IBaseResp<List<AdItemModel>>? = null
            val cached = JsonCache.get(cacheKey)
            if (!cached.isNullOrEmpty()) {
                try {
                    resp = GsonUtil.gson.fromJson(cached, object: TypeToken<IBaseResp<List<AdItemModel>>>() {}.type)
                    DebugLog.debug(JsonCache.tag, "从缓存获取key：$cacheKey;value=$cached")
                } catch (e: Exception) {
                    e.printStackTrace()
                    resp = null
                }
            }


            if (resp == null) {
                val requestBuilder = Request.Builder()
                val urlBuilder = url.toHttpUrl()
                    .newBuilder()
                if (params.isNotEmpty()) {
                    for ((key, value) in params) {
                        urlBuilder.addQueryParameter(key, value)
                    }
                }
                val request = requestBuilder.url(urlBuilder.build()).build()

                val body = client.execute(request)

                resp = if (!body.isNullOrEmpty()) {
                    try {
                        GsonUtil.gson.fromJson(body, object: TypeToken<IBaseResp<List<AdItemModel>>>() {}.type)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                } else null

                if (resp == null) {
                    val msg = "网络或链接错误，请重试"
                    if(!NetworkUtils.isConnected()) {
                        runOnMain(ShowToastTask(msg))
                    }
                    resp = IBaseResp(AppConfig.errorCodeNetwork, msg)
                }else{
                    if (resp.verify()) {
                        val json = GsonUtil.gson.toJson(resp)
                        JsonCache.put(cacheKey, json)
                    } else {
                        resp.data = null
                    }
                }
            }
        }
    }

    /**
     * The callback receives only the data list, so it cannot tell a network failure from an
     * unverified reply: both arrive as null.
     */
    fun fetchAppConfigs(callback: (List<AppItemConfig>?) -> Unit) {
        executor.execute(FetchAppConfigs(callback))
    }

    /**
     * Sends an uncached GET to /other/getAppConfigs. fetchAppConfigs runs it on the pool, and
     * fetchItemConfigs runs it on the IO thread.
     */
    private class FetchAppConfigs(private val callback: (List<AppItemConfig>?) -> Unit) : Runnable {
        override fun run() {
            val client = HttpClientHolder
            val url = getBaseUrl() + "/other/getAppConfigs"
            val params = HashMap<String, String>()

            var resp: IBaseResp<List<AppItemConfig>>?

            val requestBuilder = Request.Builder()
            val urlBuilder = url.toHttpUrl()
                .newBuilder()
            if (params.isNotEmpty()) {
                for ((key, value) in params) {
                    urlBuilder.addQueryParameter(key, value)
                }
            }
            val request = requestBuilder.url(urlBuilder.build()).build()

            val body = client.execute(request)

            resp = if (!body.isNullOrEmpty()) {
                try {
                    GsonUtil.gson.fromJson(body, object: TypeToken<IBaseResp<List<AppItemConfig>>>() {}.type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else null

            if (resp == null) {
                val msg = "网络或链接错误，请重试"
                if(!NetworkUtils.isConnected()) {
                    runOnMain(ShowToastTask(msg))
                }
                resp = IBaseResp(AppConfig.errorCodeNetwork, msg)
            }else{
                if (!resp.verify()) {
                    resp.data = null
                }
            }

            // AppConfigsCallback unwraps resp when it is delivered, dropping code and msg.
            runOnMain(AppConfigsCallback(resp, callback))
        }

        private class AppConfigsCallback(private val resp: IBaseResp<List<AppItemConfig>>?, private val callback: (List<AppItemConfig>?) -> Unit) : () -> Unit {
            override fun invoke() {
                callback(resp?.data)
            }
        }
    }


    // ---- 商品数据请求 ----
    private class GoodListType : TypeToken<IBaseResp<List<GoodModel>>>()
    /**
     * Declares the same type as GoodListType above: GoodListType reads the cache entry, and this
     * one reads the network body.
     */
    private class GoodListResponseType : TypeToken<IBaseResp<List<GoodModel>>>()
    /**
     * Reads resultRef.element when it is invoked, not when it is built, and passes data and msg
     * separately. It shares the same Ref object with the task that filled it.
     */
    private class GoodListCallback(
            private val callback: (List<GoodModel>?, String?) -> Unit,
            private val resultRef: Ref.ObjectRef<IBaseResp<List<GoodModel>>?>
    ) : () -> Unit {
        override fun invoke() {
            val resp = resultRef.element
            callback(resp?.data, resp?.msg)
        }
    }
    /**
     * Fetches the goods list with a form POST to /order/getGoods. useCache, which fetchGoodList
     * fills from its refresh argument, decides whether JsonCache is read before the request and
     * written after a verified reply.
     */
    private class GoodsFetchTask(
            private val useCache: Boolean,
            private val callback: (List<GoodModel>?, String?) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            val client = HttpClientHolder
            val apiPath = "/order/getGoods"
            val fullApi = getBaseUrl() + apiPath

            var fromCache: IBaseResp<List<GoodModel>>? = null
            // Assigned only when useCache is true, and both cache accesses below sit under that
            // same flag.
            var cacheKey = ""
            val formParams = hashMapOf<String, String>()
            // The platform field goes into the form body and into the cache key, so changing its
            // value also changes the key.
            formParams["platform"] = "1"

            if (useCache) {
                cacheKey = client.buildCacheKey(fullApi, formParams)
                val getJsonCache = JsonCache.get(cacheKey)
                fromCache = if (getJsonCache.isNullOrEmpty()) null else try {
                    GsonUtil.gson.fromJson<IBaseResp<List<GoodModel>>>(getJsonCache, GoodListType().type)
                        .apply { DebugLog.debug(JsonCache.tag, "从缓存获取key：$cacheKey;value=${getJsonCache}") }
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }

            val resultRef = Ref.ObjectRef<IBaseResp<List<GoodModel>>?>()
            // A cache hit posts the callback and returns without touching the network.
            if (fromCache != null) {
                resultRef.element = fromCache
                postToMainThread(GoodListCallback(callback, resultRef))
                return
            }

            // The parameters travel in a form body, while the cache key above was built from the
            // same map together with the URL.
            val request = Request.Builder()
                .url(fullApi)
                .post(FormBody.Builder().apply{
                    formParams.forEach { (key, value) ->
                        add(key, value)
                    }
                }.build())
                .build()

            // execute runs synchronously, so this task must run off the thread that
            // postToMainThread delivers to. A null or empty return is treated the same as a failed
            // request.
            val responseJson = client.execute(request)

            if (responseJson.isNullOrEmpty()) {
                // In the parse branch, a thrown exception also leaves element null, so both
                // failures reach the error response below.
                resultRef.element = null
            } else {
                try {
                    val baseResp = GsonUtil.gson.fromJson<IBaseResp<List<GoodModel>>>(responseJson, GoodListResponseType().type)
                    resultRef.element = baseResp
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // 无响应或解析失败时返回错误响应
            if (resultRef.element == null) {
                val errorRef = Ref.ObjectRef<String>().apply { element = "网络或链接错误，请重试" }
                // ShowToastTask is posted only when NetworkUtils.isConnected() returns false. The error
                // response is built either way, so the callback always receives a non-null result
                // on this path.
                if (!NetworkUtils.isConnected()) {
                    postToMainThread(ShowToastTask(errorRef.element))
                }
                resultRef.element = IBaseResp(
                    code = AppConfig.errorCodeNetwork,
                    msg = errorRef.element
                )
            } else if (resultRef.element!!.verify()) {
                // With useCache false, a verified reply is delivered but not stored, so the two
                // flag values differ only in cache reads and writes.
                if (useCache) {
                    val toJsonStr = GsonUtil.gson.toJson(resultRef.element)
                    JsonCache.put(cacheKey, toJsonStr)
                }
            } else {
                // An unverified reply reaches the callback as its msg with null data.
                resultRef.element!!.data = null
            }
            postToMainThread(GoodListCallback(callback, resultRef))
        }
    }

    // ---- VIP销售信息请求 ----
    private class VipSaleType : TypeToken<IBaseResp<UserVipSaleModel>>()
    /**
     * Runs through postToMainThread. When isOk() holds, it copies the data into UserStore.vipSale
     * before calling the callback, so code the callback triggers already sees the store updated.
     * VipSaleInfoFetchTask sets element to a response on every path before posting this, so the !!
     * below has a value there.
     */
    private class VipSaleCallbackRunner(
            private val resultRef: Ref.ObjectRef<IBaseResp<UserVipSaleModel>?>,
            private val callback: (IBaseResp<UserVipSaleModel>?) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            val resp = resultRef.element
            if (resp!!.isOk()) {
                UserStore.vipSale = resp.data
            }
            callback(resp)
        }
    }
    /**
     * Sends an uncached GET to /user/saleInfo with no query parameters. claimVipSale performs the
     * same steps against /user/saleInfo/apple.
     */
    private class VipSaleInfoFetchTask(
            private val callback: (IBaseResp<UserVipSaleModel>?) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            val client = HttpClientHolder
            val apiPath = "/user/saleInfo"
            val fullApi = getBaseUrl() + apiPath

            val formParams = hashMapOf<String, String>()

            val request = Request.Builder()
                .url(
                    fullApi.toHttpUrl()
                        .newBuilder()
                        .apply{
                            if (formParams.isNotEmpty()) {
                                formParams.forEach { (key, value) ->
                                    addQueryParameter(key, value)
                                }
                            }
                        }
                        .build()
                )
                .build()

            val responseJson = client.execute(request)

            val resultRef = Ref.ObjectRef<IBaseResp<UserVipSaleModel>?>()
            if (responseJson.isNullOrEmpty()) {
                resultRef.element = null
            } else {
                try {
                    val baseResp = GsonUtil.gson.fromJson<IBaseResp<UserVipSaleModel>>(responseJson, VipSaleType().type)
                    resultRef.element = baseResp
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (resultRef.element == null) {
                val errorRef = Ref.ObjectRef<String>().apply { element = "网络或链接错误，请重试" }
                if (!NetworkUtils.isConnected()) {
                    postToMainThread(ShowToastTask(errorRef.element))
                }
                resultRef.element = IBaseResp(
                    code = AppConfig.errorCodeNetwork,
                    msg = errorRef.element
                )
            } else if (!resultRef.element!!.verify()) {
                resultRef.element!!.data = null
            }
            postToMainThread(VipSaleCallbackRunner(resultRef, callback))
        }
    }

    // ---- 标题/关键词映射请求 ----
    private class ItemKeywordsCacheType : TypeToken<IBaseResp<List<ItemInfoConfig>>>()
    private class ItemKeywordsResponseType : TypeToken<IBaseResp<List<ItemInfoConfig>>>()
    /**
     * Hands over the whole response, code and msg included, unlike the goods and hot-list runners,
     * which unwrap the data.
     */
    private class ItemKeywordsCallbackRunner(
            private val callback: ((IBaseResp<List<ItemInfoConfig>>?) -> Unit),
            private val resultRef: Ref.ObjectRef<IBaseResp<List<ItemInfoConfig>>?>
    ) : () -> Unit {
        override fun invoke() {
            callback(resultRef.element)
        }
    }
    /**
     * Fetches cache-first with a GET of /item/titleKeywords/ or /item/keywords/ followed by
     * keyword. The keyword is part of the URL and the URL forms the cache key, so each keyword and
     * mode pair gets its own cache entry.
     */
    private class ItemKeywordsFetchTask(
            private val isTitleMode: Boolean,
            private val keyword: String,
            private val callback: ((IBaseResp<List<ItemInfoConfig>>?) -> Unit)
    ) : () -> Unit {
        override fun invoke() {
            // fetchItemInfoConfig passes its config flag here, and it defaults to false, so a call
            // without it uses /item/keywords/. For example, keyword "12" in title mode gives a URL
            // ending in /item/titleKeywords/12.
            val apiPath = if (isTitleMode) "/item/titleKeywords/" else "/item/keywords/"
            val fullApi = getBaseUrl() + apiPath + keyword

            val resultRef = Ref.ObjectRef<IBaseResp<List<ItemInfoConfig>>?>()

            val client = HttpClientHolder
            val formParams = hashMapOf<String, String>()
            val cacheKey = client.buildCacheKey(fullApi, formParams)
            val getJsonCache = JsonCache.get(cacheKey)
            // Null for a missing entry, an empty entry or one that fails to parse; any of the
            // three falls through to the request.
            resultRef.element = (if (getJsonCache.isNullOrEmpty()) null else try {
                GsonUtil.gson.fromJson<IBaseResp<List<ItemInfoConfig>>>(getJsonCache, ItemKeywordsCacheType().type).apply {
                    DebugLog.debug(JsonCache.tag, "从缓存获取key：$cacheKey;value=${getJsonCache}")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            })

            if (resultRef.element != null) {
                postToMainThread(ItemKeywordsCallbackRunner(callback, resultRef))
                return
            }

            val request = Request.Builder()
                .url(
                    fullApi.toHttpUrl()
                        .newBuilder()
                        .apply{
                            if (formParams.isNotEmpty()) {
                                formParams.forEach { (key, value) ->
                                    addQueryParameter(key, value)
                                }
                            }
                        }
                        .build()
                )
                .build()

            val responseJson = client.execute(request)

            if (responseJson.isNullOrEmpty()) {
                resultRef.element = null
            } else {
                try {
                    val baseResp = GsonUtil.gson.fromJson<IBaseResp<List<ItemInfoConfig>>>(responseJson, ItemKeywordsResponseType().type)
                    resultRef.element = baseResp
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // As in the other tasks, an empty body and a parse failure share this branch and yield
            // errorCodeNetwork with the fixed message.
            if (resultRef.element == null) {
                val errorRef = Ref.ObjectRef<String>().apply { element = "网络或链接错误，请重试" }
                if (!NetworkUtils.isConnected()) {
                    postToMainThread(ShowToastTask(errorRef.element))
                }
                resultRef.element = IBaseResp(
                    code = AppConfig.errorCodeNetwork,
                    msg = errorRef.element
                )
            } else if (resultRef.element!!.verify()) {
                // Only a verified reply is written back, under the same key that was read above.
                val toJsonStr = GsonUtil.gson.toJson(resultRef.element)
                JsonCache.put(cacheKey, toJsonStr)
            } else {
                resultRef.element!!.data = null
            }
            postToMainThread(ItemKeywordsCallbackRunner(callback, resultRef))
        }
    }

    // ---- 商品信息数据请求 ----
    private class ItemInfoCacheType : TypeToken<IBaseResp<List<ItemInfoModel>>>()
    private class ItemInfoResponseType : TypeToken<IBaseResp<List<ItemInfoModel>>>()
    /**
     * Delivers the response as is, code and msg included.
     */
    private class ItemInfoCallbackRunner(
            private val callback: ((IBaseResp<List<ItemInfoModel>>?) -> Unit),
            private val resultRef: Ref.ObjectRef<IBaseResp<List<ItemInfoModel>>?>
    ) : () -> Unit {
        override fun invoke() {
            callback(resultRef.element)
        }
    }

    // ---- 模板列表请求 ----
    private class TemplateListType : TypeToken<IBaseResp<List<TemplateModel>>>()
    /**
     * The callback itself is nullable: with a null callback the request still runs, but delivery
     * does nothing. data and msg are passed separately.
     */
    private class TemplateListCallbackRunner(
            private val callback: ((List<TemplateModel>?, String?) -> Unit)?,
            private val resultRef: Ref.ObjectRef<IBaseResp<List<TemplateModel>>?>
    ) : () -> Unit {
        override fun invoke() {
            callback?.invoke(resultRef.element?.data, resultRef.element?.msg)
        }
    }
    /**
     * POSTs an empty form to /ai/getAllTemplate with no cache, so every call reaches the server.
     */
    private class TemplateListFetchTask(
            private val callback: ((List<TemplateModel>?, String?) -> Unit)?
    ) : () -> Unit {
        override fun invoke() {
            val client = HttpClientHolder
            val apiPath = "/ai/getAllTemplate"
            val fullApi = getBaseUrl() + apiPath

            val formParams = hashMapOf<String, String>()

            // With formParams empty, FormBody.Builder builds a body with no fields, and the
            // request is still sent as a POST.
            val request = Request.Builder()
                .url(fullApi)
                .post(FormBody.Builder().apply{
                    formParams.forEach { (key, value) ->
                        add(key, value)
                    }
                }.build())
                .build()

            val responseJson = client.execute(request)

            val resultRef = Ref.ObjectRef<IBaseResp<List<TemplateModel>>?>()
            if (responseJson.isNullOrEmpty()) {
                resultRef.element = null
            } else {
                try {
                    val baseResp = GsonUtil.gson.fromJson<IBaseResp<List<TemplateModel>>>(responseJson, TemplateListType().type)
                    resultRef.element = baseResp
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (resultRef.element == null) {
                val errorRef = Ref.ObjectRef<String>().apply { element = "网络或链接错误，请重试" }
                if (!NetworkUtils.isConnected()) {
                    postToMainThread(ShowToastTask(errorRef.element))
                }
                resultRef.element = IBaseResp(
                    code = AppConfig.errorCodeNetwork,
                    msg = errorRef.element
                )
            } else if (!resultRef.element!!.verify()) {
                resultRef.element!!.data = null
            }
            // The callback receives the template list and msg. After a network failure it gets
            // null data and the fixed message.
            postToMainThread(TemplateListCallbackRunner(callback, resultRef))
        }
    }

    // ---- 热门关键词请求 ----
    private class HotListCacheType : TypeToken<IBaseResp<List<String>>>()
    private class HotListResponseType : TypeToken<IBaseResp<List<String>>>()
    private class HotListCallbackRunner(
            private val callback: ((List<String>?) -> Unit),
            private val resultRef: Ref.ObjectRef<IBaseResp<List<String>>?>
    ) : () -> Unit {
        override fun invoke() {
            callback(resultRef.element?.data)
        }
    }
    /**
     * Fetches cache-first with a GET of /ai/getHotList and no parameters. Through
     * HotListCallbackRunner the callback gets only the string list, which is null after an error
     * or an unverified reply.
     */
    private class HotListFetchTask(
            private val callback: ((List<String>?) -> Unit)
    ) : () -> Unit {
        override fun invoke() {
            val client = HttpClientHolder
            val apiPath = "/ai/getHotList"
            val fullApi = getBaseUrl() + apiPath

            val formParams = hashMapOf<String, String>()

            val cacheKey = client.buildCacheKey(fullApi, formParams)
            val getJsonCache = JsonCache.get(cacheKey)
            val resultRef = Ref.ObjectRef<IBaseResp<List<String>>?>()
            // Null for a missing, empty or unreadable entry, which leads to the request below.
            resultRef.element = (if (getJsonCache.isNullOrEmpty()) null else try {
                GsonUtil.gson.fromJson<IBaseResp<List<String>>>(getJsonCache, HotListCacheType().type).apply {
                    DebugLog.debug(JsonCache.tag, "从缓存获取key：$cacheKey;value=${getJsonCache}")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            })

            if (resultRef.element != null) {
                postToMainThread(HotListCallbackRunner(callback, resultRef))
                return
            }

            val request = Request.Builder()
                .url(
                    fullApi.toHttpUrl()
                        .newBuilder()
                        .apply{
                            if (formParams.isNotEmpty()) {
                                formParams.forEach { (key, value) ->
                                    addQueryParameter(key, value)
                                }
                            }
                        }
                        .build()
                )
                .build()

            val responseJson = client.execute(request)

            if (responseJson.isNullOrEmpty()) {
                resultRef.element = null
            } else {
                try {
                    val baseResp = GsonUtil.gson.fromJson<IBaseResp<List<String>>>(responseJson, HotListResponseType().type)
                    resultRef.element = baseResp
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (resultRef.element == null) {
                val errorRef = Ref.ObjectRef<String>().apply { element = "网络或链接错误，请重试" }
                if (!NetworkUtils.isConnected()) {
                    postToMainThread(ShowToastTask(errorRef.element))
                }
                resultRef.element = IBaseResp(
                    code = AppConfig.errorCodeNetwork,
                    msg = errorRef.element
                )
            } else if (resultRef.element!!.verify()) {
                // A verified list is cached under the URL-only key, so later calls are answered
                // from JsonCache without a request.
                val toJsonStr = GsonUtil.gson.toJson(resultRef.element)
                JsonCache.put(cacheKey, toJsonStr)
            } else {
                resultRef.element!!.data = null
            }
            postToMainThread(HotListCallbackRunner(callback, resultRef))
        }
    }


    // 控制下载地址是否切换到测试域名
    private val DEBUG = false
    /**
     * Read from AppConfig.baseUrl when the object initializes. getBaseUrl and most URLs built here
     * start from this value.
     */
    val BASE_URL = AppConfig.baseUrl

    // 通用获取file下载接口
    fun getDownloadUrl(fileName: String): String {
        // DEBUG is a private val set to false, so the host here is BASE_URL. For example, fileName
        // "photo.png" gives BASE_URL followed by /other/file/commonDownload/photo.png.
        return "${if (DEBUG) "https://www.debug-host.example" else BASE_URL}/other/file/commonDownload/${fileName}"
    }

    /**
     * Both fields are mutable and default to empty strings. checkCozeExecute places them into the
     * query string exactly as they are.
     */
    class CozeExeModel(var workflow_id: String = "", var execute_id: String = "") : IKeepAll

    // 查询coze状态的接口
    private fun checkCozeExecute(model: CozeExeModel): IBaseResp<HashMap<String, Any?>> {
        val client = HttpClientHolder
        // The two ids are interpolated into the query by hand, and toHttpUrl then parses the
        // finished string.
        val url = "$BASE_URL/coze/checkCozeExecute?workflow_id=${model.workflow_id}&execute_id=${model.execute_id}"
        // req is empty, so the loop below appends nothing, and only the two interpolated
        // parameters reach the server.
        val req = HashMap<String, String>()
        val builder = Request.Builder()
        val urlBuilder = url.toHttpUrl().newBuilder()
        // 额外的查询参数追加到url上
        if (req.isNotEmpty()) {
            for ((key, value) in req) {
                urlBuilder.addQueryParameter(key, value)
            }
        }
        builder.url(urlBuilder.build())
        // Runs on whatever thread called queryCozeExecute and blocks it until the request
        // finishes.
        val res = client.execute(builder.build())
        val tData: IBaseResp<HashMap<String, Any?>>? = if (!res.isNullOrEmpty()) {
            try {
                val t = object : TypeToken<IBaseResp<HashMap<String, Any?>>>() {}
                GsonUtil.gson.fromJson<IBaseResp<HashMap<String, Any?>>>(res, t.type)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else null
        // A null tData, from an empty body or a parse failure, becomes an errorCodeNetwork
        // response, so a normal return always carries a response. An unverified reply is returned
        // with its data cleared.
        return if (tData == null) {
            val msg = Ref.ObjectRef<String>()
            msg.element = "网络或链接错误，请重试"
            if (!NetworkUtils.isConnected()) runOnMain(ShowToastTask(msg.element))
            IBaseResp<HashMap<String, Any?>>(AppConfig.errorCodeNetwork, msg.element)
        } else {
            if (!tData.verify()) tData.data = null
            tData
        }
    }

    // 循环查询coze任务结果，最多20次，每次间隔8秒；出错时不计次数
    fun queryCozeExecute(model: CozeExeModel): Pair<String?, HashMap<String, Any?>?> {
        // Blocks the calling thread through both the requests and Thread.sleep. Each counted
        // attempt waits 8000 ms, so twenty replies that are neither a success nor -5406 take at
        // least 20 × 8 s = 160 s before the fixed failure text is returned.
        var i = 0
        while (i < 20) {
            try {
                val item = checkCozeExecute(model)
                val data = item.data
                // Success needs both the OK code and non-null data.
                if (item.code == IResp.OK_CODE && data != null) return Pair("", data)
                // A -5406 code stops polling at once and returns the server's msg with null data.
                if (item.code == -5406) {
                    return Pair(item.msg, null)
                }
                Thread.sleep(8000)
                i++
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Reached only after twenty counted attempts. The first element of the pair is an empty
        // string on success, the server's msg on -5406, and this fixed text here.
        return Pair("任务查询失败", null)
    }

    class UploadModel(var fileName: String) : IKeepAll

    /**
     * Hands the file and the callback to UploadFileTask on the IO thread.
     */
    fun uploadFile(mFile: File, call: (Boolean, String) -> Unit) {
        postToIoThread(
            UploadFileTask(mFile, call)
        )
    }

    /**
     * POSTs params as a JSON object to /ai/sendReq on the IO thread. startTime is taken on the
     * calling thread, so the logged duration includes the time spent waiting in the queue.
     */
    fun sendChatMessage(params: HashMap<String, String>, call: (String?, ChatRespContent?) -> Unit) {
        val startTime = System.currentTimeMillis()
        postToIoThread {
            val client = HttpClientHolder
            val url = "$BASE_URL/ai/sendReq"
            val builder = Request.Builder()
            builder.url(url)
            val jsonBody = JsonRequestBody()
            // Gson turns the map into a flat JSON object of string values; for example, a map
            // holding q to hi becomes {"q":"hi"}.
            jsonBody.setJson(GsonUtil.gson.toJson(params))
            builder.post(jsonBody.toRequestBody())
            val res = client.execute(builder.build())
            val tData: IBaseResp<ChatRespContent>? = if (!res.isNullOrEmpty()) {
                try {
                    val t = object : TypeToken<IBaseResp<ChatRespContent>>() {}
                    GsonUtil.gson.fromJson<IBaseResp<ChatRespContent>>(res, t.type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else null
            // Uses the same fallback as elsewhere: an empty or unparseable body becomes
            // errorCodeNetwork with the fixed message, and an unverified reply loses its data.
            val resp: IBaseResp<ChatRespContent>? = if (tData == null) {
                val msg = Ref.ObjectRef<String>()
                msg.element = "网络或链接错误，请重试"
                if (!NetworkUtils.isConnected()) runOnMain(ShowToastTask(msg.element))
                IBaseResp<ChatRespContent>(AppConfig.errorCodeNetwork, msg.element)
            } else {
                if (!tData.verify()) tData.data = null
                tData
            }
            runOnMain {
                val data = resp?.data
                val msg = resp?.msg
                // The chat count is consumed only when data is present, so error responses and
                // unverified replies leave it unchanged.
                if (data != null) UserStore.consumeChatCount()
                // Integer division truncates to whole seconds, so 2999 ms is logged as 2.
                DebugLog.debug("MyDebug-耗时", "sendChatMessage---->请求耗时：${(System.currentTimeMillis() - startTime)/1000}秒")
                // msg and data are passed separately; a network failure arrives as the fixed
                // message with null data.
                call(msg, data)
            }
        }
    }

    /**
     * Matches sendChatMessage, with the same endpoint, body and chat-count rule, apart from its
     * log label.
     */
    fun sendTemplateReq(params: HashMap<String, String>, call: (String?, ChatRespContent?) -> Unit) {
        val startTime = System.currentTimeMillis()
        postToIoThread {
            val client = HttpClientHolder
            val url = "$BASE_URL/ai/sendReq"
            val builder = Request.Builder()
            builder.url(url)
            val jsonBody = JsonRequestBody()
            jsonBody.setJson(GsonUtil.gson.toJson(params))
            builder.post(jsonBody.toRequestBody())
            val res = client.execute(builder.build())
            val tData: IBaseResp<ChatRespContent>? = if (!res.isNullOrEmpty()) {
                try {
                    val t = object : TypeToken<IBaseResp<ChatRespContent>>() {}
                    GsonUtil.gson.fromJson<IBaseResp<ChatRespContent>>(res, t.type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else null
            val resp: IBaseResp<ChatRespContent>? = if (tData == null) {
                val msg = Ref.ObjectRef<String>()
                msg.element = "网络或链接错误，请重试"
                if (!NetworkUtils.isConnected()) runOnMain(ShowToastTask(msg.element))
                IBaseResp<ChatRespContent>(AppConfig.errorCodeNetwork, msg.element)
            } else {
                if (!tData.verify()) tData.data = null
                tData
            }
            runOnMain {
                val data = resp?.data
                val msg = resp?.msg
                if (data != null) UserStore.consumeChatCount()
                DebugLog.debug("MyDebug-耗时", "sendTemplateReq---->请求耗时：${(System.currentTimeMillis() - startTime)/1000}秒")
                call(msg, data)
            }
        }
    }

    /**
     * Repeats the same flow under the sendSearchRequest label. All three of these methods consume
     * a chat count for any reply that carries data.
     */
    fun sendSearchRequest(req: HashMap<String, String>, call: (String?, ChatRespContent?) -> Unit) {
        val startTime = System.currentTimeMillis()
        postToIoThread {
            val client = HttpClientHolder
            val url = "$BASE_URL/ai/sendReq"
            val builder = Request.Builder()
            builder.url(url)
            val jsonBody = JsonRequestBody()
            jsonBody.setJson(GsonUtil.gson.toJson(req))
            builder.post(jsonBody.toRequestBody())
            val res = client.execute(builder.build())
            val tData: IBaseResp<ChatRespContent>? = if (!res.isNullOrEmpty()) {
                try {
                    val t = object : TypeToken<IBaseResp<ChatRespContent>>() {}
                    GsonUtil.gson.fromJson<IBaseResp<ChatRespContent>>(res, t.type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else null
            val resp: IBaseResp<ChatRespContent>? = if (tData == null) {
                val msg = Ref.ObjectRef<String>()
                msg.element = "网络或链接错误，请重试"
                if (!NetworkUtils.isConnected()) runOnMain(ShowToastTask(msg.element))
                IBaseResp<ChatRespContent>(AppConfig.errorCodeNetwork, msg.element)
            } else {
                if (!tData.verify()) tData.data = null
                tData
            }
            runOnMain {
                val data = resp?.data
                val msg = resp?.msg
                if (data != null) UserStore.consumeChatCount()
                DebugLog.debug("MyDebug-耗时", "sendSearchRequest---->请求耗时：${(System.currentTimeMillis() - startTime)/1000}秒")
                call(msg, data)
            }
        }
    }

    /**
     * SendSmsCodeTask receives phone first and countryId second, the reverse of this method's
     * parameter order.
     */
    fun sendSmsCode(countryId: String, phone: String, call: (Boolean, String) -> Unit) {
        postToIoThread(
            SendSmsCodeTask(phone, countryId, call)
        )
    }

    /**
     * retries is passed through to SendWithRetryTask and defaults to 1; the request itself runs on
     * the IO thread.
     */
    fun postWithRetry(
        path: String,
        params: HashMap<String, String>,
        retries: Int = 1,
        callback: (Boolean, String?, HashMap<String, Any?>?) -> Unit
    ) {
        postToIoThread(
            SendWithRetryTask(path, params, retries, callback)
        )
    }

    /**
     * Hands req and the callback to CreateXhsCoverTask on the IO thread.
     */
    fun createXhsCover(req: HashMap<String, String>, call: (String?, ChatRespContent?) -> Unit) {
        postToIoThread(
            CreateXhsCoverTask(req, call)
        )
    }

    fun sendTemplateText(req: TemplatePayload, call: (String?, ChatRespContent?) -> Unit) {
        // startTime is taken here, before queuing, and handed to ChatTemplateTextTask together
        // with req and the callback.
        val startTime = System.currentTimeMillis()
        postToIoThread(
            ChatTemplateTextTask(req, startTime, call)
        )
    }

    fun sendChat(
        title: String,
        themeId: String,
        content: String,
        groupId: String,
        sendName: String,
        call: (IBaseResp<ChatRespContent>?) -> Unit
    ) {
        // Forwards all five strings unchanged to SendChatTask; the callback receives the full
        // response rather than unwrapped data.
        postToIoThread(
            SendChatTask(title, themeId, content, groupId, sendName, call)
        )
    }

    fun uploadStatistics(data: StatisticsModel, call: (IBaseResp<*>?) -> Unit) {
        // Hands the StatisticsModel and the callback to StatisticsTask on the IO thread.
        postToIoThread(
            StatisticsTask(data, call)
        )
    }

    fun sendFeedback(content: String, call: (IBaseResp<*>?) -> Unit) {
        // SendWarnTask receives the feedback text, and the callback gets a response with an
        // unspecified payload type.
        postToIoThread(
            SendWarnTask(content, call)
        )
    }

    fun loginWithSmsCode(phone: String, code: String, call: (IBaseResp<UserModel>?) -> Unit) {
        // Forwards phone and code to LoginSmsTask, whose callback is typed to receive a UserModel
        // response.
        postToIoThread(
            LoginSmsTask(phone, code, call)
        )
    }

    /**
     * Uses the same task and callback as createPreOrder, but runs on the IO thread through a bound
     * run reference instead of on the pool.
     */
    fun createPayOrder(goodId: String, payType: String, call: (IBaseResp<PayModel>?) -> Unit) {
        postToIoThread(
            CreatePreOrder(goodId, payType, call)::run
        )
    }

    // 查询会员信息
    fun claimVipSale(call: (IBaseResp<UserVipSaleModel>) -> Unit) {
        // GETs /user/saleInfo/apple. resp is non-null on every path, so the block posted through
        // runOnMain can call isOk() directly and store the data in UserStore.vipSale before
        // calling back.
        postToIoThread {
            val client = HttpClientHolder
            val url = "$BASE_URL/user/saleInfo/apple"
            val req = HashMap<String, String>()
            val builder = Request.Builder()
            val urlBuilder = url.toHttpUrl().newBuilder()
            // 额外的查询参数追加到url上
            if (req.isNotEmpty()) {
                for ((key, value) in req) {
                    urlBuilder.addQueryParameter(key, value)
                }
            }
            builder.url(urlBuilder.build())
            val res = client.execute(builder.build())
            val tData: IBaseResp<UserVipSaleModel>? = if (!res.isNullOrEmpty()) {
                try {
                    val t = object : TypeToken<IBaseResp<UserVipSaleModel>>() {}
                    GsonUtil.gson.fromJson<IBaseResp<UserVipSaleModel>>(res, t.type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else null
            val resp: IBaseResp<UserVipSaleModel> = if (tData == null) {
                val msg = Ref.ObjectRef<String>()
                msg.element = "网络或链接错误，请重试"
                if (!NetworkUtils.isConnected()) runOnMain(ShowToastTask(msg.element))
                IBaseResp<UserVipSaleModel>(AppConfig.errorCodeNetwork, msg.element)
            } else {
                if (!tData.verify()) tData.data = null
                tData
            }
            runOnMain {
                // UserStore.vipSale changes only when isOk() holds; a failed reply leaves the
                // previous value in place.
                if (resp.isOk()) UserStore.vipSale = resp.data
                call(resp)
            }
        }
    }

    fun redeemCode(code: String, call: (IBaseResp<*>?) -> Unit) {
        // Forwards the code to BindCodeTask; the callback's payload type is left open.
        postToIoThread(
            BindCodeTask(code, call)
        )
    }

    fun checkVipStatus(call: (Boolean, String?) -> Unit) {
        // UserInfoLoader receives only the callback, which takes a flag and an optional message.
        postToIoThread(
            UserInfoLoader(call)
        )
    }

    fun destroyAccount(call: (Boolean, String?) -> Unit) {
        // AccountDestroyer receives only the callback, which takes a flag and an optional message.
        postToIoThread(
            AccountDestroyer(call)
        )
    }

    /**
     * Runs FetchAppConfigs on the IO thread and otherwise behaves like fetchAppConfigs, including
     * the null list on any failure.
     */
    fun fetchItemConfigs(call: (List<AppItemConfig>?) -> Unit) {
        postToIoThread(
            FetchAppConfigs(call)::run
        )
    }

    fun fetchTagList(call: (List<String>?) -> Unit) {
        // A cached hot list is returned without a request, and only a verified fresh list is
        // stored.
        postToIoThread(
            HotListFetchTask(call)
        )
    }

    fun fetchTemplates(call: (List<TemplateModel>?, String?) -> Unit) {
        // Every call reaches the server, because TemplateListFetchTask has no cache step.
        postToIoThread(
            TemplateListFetchTask(call)
        )
    }

    fun fetchVipSale(callback: (IBaseResp<UserVipSaleModel>?) -> Unit) {
        // UserStore.vipSale is updated before the callback runs whenever the reply passes isOk().
        postToIoThread(
            VipSaleInfoFetchTask(callback)
        )
    }

    fun fetchGoodList(refresh: Boolean, call: (List<GoodModel>?, String?) -> Unit) {
        // refresh becomes GoodsFetchTask's useCache: true reads and writes JsonCache, and false
        // always sends the request and stores nothing.
        postToIoThread(
            GoodsFetchTask(refresh, call)
        )
    }

    fun fetchAiTextTemplates(call: (IBaseResp<List<AiTextCreateModel>>?) -> Unit) {
        // Runs the same FetchAiCreateConfigs task as fetchAiCreateConfigs, here on the IO thread
        // instead of the pool.
        postToIoThread(
            FetchAiCreateConfigs(call)::run
        )

    }

    fun deleteFile(fileName: String) {
        // Runs CommonDelete on the IO thread instead of the pool that commonDelete uses; fileName
        // becomes the last path segment.
        postToIoThread(
            CommonDelete(fileName)::run
        )
    }

    fun fetchItemInfos(pId: String, type: String, call: (IBaseResp<List<ItemInfoModel>>?) -> Unit) {
        // Forwards pId, type and the callback to ItemInfoLoader.
        postToIoThread(
            ItemInfoLoader(pId, type, call)
        )
    }

    fun fetchItemInfoConfig(childId: String, config: Boolean = false, call: (IBaseResp<List<ItemInfoConfig>>?) -> Unit) {
        // childId becomes the keyword appended to the path. Because the full URL is the cache key,
        // each childId is cached separately.
        postToIoThread(
            ItemKeywordsFetchTask(config, childId, call)
        )
    }

    fun checkContext(content: String, call: (IBaseResp<RecognitionResult>?) -> Unit) {
        // Hands the content and the callback to CheckContextTask on the IO thread.
        postToIoThread(
            CheckContextTask(content, call)
        )
    }

    fun getMimeTypeOf(file: File): String? {
        // Matches only the text after the last dot, lowercased. "Photo.JPG" gives image/jpeg,
        // "notes.tar.gz" gives null because gz is not listed, and a name with no dot gives null.
        return when (file.extension.lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "pdf" -> "application/pdf"
            else -> null
        }
    }

    fun minusWarnCount(call: (IBaseResp<*>?) -> Unit) {
        // Hands the callback to MinusUserRequest on the IO thread.
        postToIoThread(
            MinusUserRequest(call)
        )
    }
}
