package com.renlevex.app.net

import com.blankj.utilcode.util.NetworkUtils
import com.google.gson.reflect.TypeToken
import com.renlevex.app.activities.main.model.ItemInfoConfig
import com.renlevex.app.activities.main.model.ItemInfoModel
import com.renlevex.app.db.model.GoodModel
import com.renlevex.app.db.model.TemplateModel
import com.renlevex.app.db.model.UserVipSaleModel
import kotlin.jvm.internal.Ref
import app.cache.AppConfig
import app.cache.ClearCacheTask
import app.cache.HttpClientHolder
import app.cache.JsonCache
import app.manager.UserStore
import lib.base.core.json.GsonUtil
import lib.base.core.log.DebugLog
import lib.base.core.thread.ThreadUtils
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * HTTP服务层
 * 封装API请求的业务方法
 * 请求流程：构建URL → 检查缓存 → 执行HTTP请求 → 解析JSON → 校验响应 → 写入缓存 → ThreadUtils回调
 */
object HttpService {

    // ---- 商品数据请求 ----
    private class GoodListType : TypeToken<IBaseResp<List<GoodModel>>>()
    /**
     * This has the same type as GoodListType. One token is used for cache reads and this one for
     * network replies.
     */
    private class GoodListRetryType : TypeToken<IBaseResp<List<GoodModel>>>()
    /**
     * This runner passes data and msg separately. A null data means the request failed or was
     * rejected, and msg then carries the reason.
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
     * The task builds the goods request, consults the cache when useCache is set, and always ends
     * by posting exactly one GoodListCallback.
     */
    private class GoodsFetchTask(
            private val useCache: Boolean,
            private val callback: (List<GoodModel>?, String?) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            val client = HttpClientHolder.instance
            val apiPath = "/order/getGoods"
            val fullApi = getBaseUrl() + apiPath

            var fromCache: IBaseResp<List<GoodModel>>? = null
            var cacheKey = ""
            val formParams = hashMapOf<String, String>()
            // This is the only form field sent, and it is also part of the cache key.
            formParams["platform"] = "1"

            if (useCache) {
                // The key is built from the full URL plus the form parameters. A different
                // platform value would therefore map to a separate cache entry.
                cacheKey = client.buildCacheKey(fullApi, formParams)
                val getJsonCache = JsonCache.instance.get(cacheKey)
                // An empty or unparsable cache entry counts as a miss. A parse failure is
                // swallowed here, so the request falls through to the network instead of failing.
                fromCache = if (getJsonCache.isNullOrEmpty()) null else try {
                    GsonUtil.getGson().fromJson<IBaseResp<List<GoodModel>>>(getJsonCache, GoodListType().type)
                        .apply { DebugLog.Logger.log(JsonCache.instance.tag, "从缓存获取key：$cacheKey;value=${getJsonCache}") }
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }

            val resultRef = Ref.ObjectRef<IBaseResp<List<GoodModel>>?>()
            // On a cache hit the callback is posted straight away and no request is made. A cached
            // entry is only ever written after verify() passed, so it is not re-verified.
            if (fromCache != null) {
                resultRef.element = fromCache
                ThreadUtils.post(GoodListCallback(callback, resultRef))
                return
            }

            val request = Request.Builder()
                .url(fullApi)
                .post(FormBody.Builder().apply{
                    formParams.forEach { (key, value) ->
                        add(key, value)
                    }
                }.build())
                .build()

            // execute runs synchronously, so this task must run off the thread that
            // ThreadUtils.post delivers to. A null or empty return is treated the same as a failed
            // request.
            val responseJson = client.execute(request)

            if (responseJson.isNullOrEmpty()) {
                resultRef.element = null
            } else {
                try {
                    val baseResp = GsonUtil.getGson().fromJson<IBaseResp<List<GoodModel>>>(responseJson, GoodListRetryType().type)
                    resultRef.element = baseResp
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // 无响应或解析失败时返回错误响应
            if (resultRef.element == null) {
                // The message is held in a Ref so that ClearCacheTask, posted below, receives the
                // same holder as the error response built here.
                val errorRef = Ref.ObjectRef<String?>().apply { element = "网络或链接错误，请重试" }
                // ClearCacheTask is posted only when NetworkUtils.c() returns false. The error
                // response is built either way, so the callback always receives a non-null result
                // on this path.
                if (!NetworkUtils.c()) {
                    ThreadUtils.post(ClearCacheTask(errorRef))
                }
                // A missing body or a body that failed to parse becomes an ordinary response
                // carrying errorCodeNetwork. Callers therefore read code and msg instead of
                // checking for null.
                resultRef.element = IBaseResp(
                    code = AppConfig.instance.errorCodeNetwork,
                    msg = errorRef.element
                )
            } else if (resultRef.element!!.verify()) {
                // Only responses that pass verify() are written to the cache, and only when the
                // caller asked for caching. Failed responses are never stored, so a later call
                // goes back to the network.
                if (useCache) {
                    val toJsonStr = GsonUtil.getGson().toJson(resultRef.element)
                    JsonCache.instance.put(cacheKey, toJsonStr)
                }
            } else {
                // A response that fails verify() keeps its code and msg, but its data is dropped
                // so the caller never uses a payload from a rejected reply.
                resultRef.element!!.data = null
            }
            ThreadUtils.post(GoodListCallback(callback, resultRef))
        }
    }

    // ---- VIP销售信息请求 ----
    private class VipSaleType : TypeToken<IBaseResp<UserVipSaleModel>>()
    private class VipSaleCallbackRunner(
            private val resultRef: Ref.ObjectRef<IBaseResp<UserVipSaleModel>?>,
            private val callback: (IBaseResp<UserVipSaleModel>?) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            val resp = resultRef.element
            // resp is asserted non-null. The fetch task always replaces a null result with an
            // error response before posting this runner. The sale info is stored only when isOk
            // holds, and the callback gets the response in every case.
            if (resp!!.isOk) {
                UserStore.setVipSale(resp.data)
            }
            callback(resp)
        }
    }
    /**
     * The task fetches sale info with a GET request that never uses the cache, and posts the
     * result through VipSaleCallbackRunner.
     */
    private class VipSaleInfoFetchTask(
            private val callback: (IBaseResp<UserVipSaleModel>?) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            val client = HttpClientHolder.instance
            val apiPath = "/user/saleInfo"
            val fullApi = getBaseUrl() + apiPath

            val formParams = hashMapOf<String, String>()

            val request = Request.Builder()
                .url(
                    fullApi.toHttpUrl()
                        .newBuilder()
                        .apply{
                            // formParams is empty here, so the URL carries no query string.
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

            // This endpoint has no cache lookup, so every call hits the network and a successful
            // result is never stored.
            val resultRef = Ref.ObjectRef<IBaseResp<UserVipSaleModel>?>()
            if (responseJson.isNullOrEmpty()) {
                resultRef.element = null
            } else {
                try {
                    val baseResp = GsonUtil.getGson().fromJson<IBaseResp<UserVipSaleModel>>(responseJson, VipSaleType().type)
                    resultRef.element = baseResp
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (resultRef.element == null) {
                val errorRef = Ref.ObjectRef<String?>().apply { element = "网络或链接错误，请重试" }
                if (!NetworkUtils.c()) {
                    ThreadUtils.post(ClearCacheTask(errorRef))
                }
                resultRef.element = IBaseResp(
                    code = AppConfig.instance.errorCodeNetwork,
                    msg = errorRef.element
                )
            } else if (!resultRef.element!!.verify()) {
                // The code and msg of a rejected reply still reach the callback, while its data is
                // cleared.
                resultRef.element!!.data = null
            }
            ThreadUtils.post(VipSaleCallbackRunner(resultRef, callback))
        }
    }

    // ---- 标题/关键词映射请求 ----
    private class ItemKeywordsCacheType : TypeToken<IBaseResp<List<ItemInfoConfig>>>()
    private class ItemKeywordsResponseType : TypeToken<IBaseResp<List<ItemInfoConfig>>>()
    private class ItemKeywordsCallbackRunner(
            private val callback: ((IBaseResp<List<ItemInfoConfig>>?) -> Unit),
            private val resultRef: Ref.ObjectRef<IBaseResp<List<ItemInfoConfig>>?>
    ) : () -> Unit {
        override fun invoke() {
            callback(resultRef.element)
        }
    }
    /**
     * isTitleMode selects between the two keyword endpoints, and both share the same caching
     * rules.
     */
    private class ItemKeywordsFetchTask(
            private val isTitleMode: Boolean,
            private val keyword: String,
            private val callback: ((IBaseResp<List<ItemInfoConfig>>?) -> Unit)
    ) : () -> Unit {
        override fun invoke() {
            val apiPath = if (isTitleMode) "/item/titleKeywords/" else "/item/keywords/"
            // The keyword is appended as a raw path segment, so the cache key and the URL differ
            // per keyword. With an empty keyword the URL ends at the trailing slash.
            val fullApi = getBaseUrl() + apiPath + keyword

            val resultRef = Ref.ObjectRef<IBaseResp<List<ItemInfoConfig>>?>()

            val client = HttpClientHolder.instance
            val formParams = hashMapOf<String, String>()
            // This endpoint always uses the cache, unlike the goods request, which makes caching
            // optional.
            val cacheKey = client.buildCacheKey(fullApi, formParams)
            val getJsonCache = JsonCache.instance.get(cacheKey)
            resultRef.element = (if (getJsonCache.isNullOrEmpty()) null else try {
                GsonUtil.getGson().fromJson<IBaseResp<List<ItemInfoConfig>>>(getJsonCache, ItemKeywordsCacheType().type).apply {
                    DebugLog.Logger.log(JsonCache.instance.tag, "从缓存获取key：$cacheKey;value=${getJsonCache}")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            })

            // On a cache hit the network is skipped entirely.
            if (resultRef.element != null) {
                ThreadUtils.post(ItemKeywordsCallbackRunner(callback, resultRef))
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
                    val baseResp = GsonUtil.getGson().fromJson<IBaseResp<List<ItemInfoConfig>>>(responseJson, ItemKeywordsResponseType().type)
                    resultRef.element = baseResp
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (resultRef.element == null) {
                val errorRef = Ref.ObjectRef<String?>().apply { element = "网络或链接错误，请重试" }
                if (!NetworkUtils.c()) {
                    ThreadUtils.post(ClearCacheTask(errorRef))
                }
                resultRef.element = IBaseResp(
                    code = AppConfig.instance.errorCodeNetwork,
                    msg = errorRef.element
                )
            } else if (resultRef.element!!.verify()) {
                // Only verified responses are cached, so a rejected reply is fetched again on the
                // next call.
                val toJsonStr = GsonUtil.getGson().toJson(resultRef.element)
                JsonCache.instance.put(cacheKey, toJsonStr)
            } else {
                resultRef.element!!.data = null
            }
            ThreadUtils.post(ItemKeywordsCallbackRunner(callback, resultRef))
        }
    }

    // ---- 商品信息数据请求 ----
    private class ItemInfoCacheType : TypeToken<IBaseResp<List<ItemInfoModel>>>()
    private class ItemInfoResponseType : TypeToken<IBaseResp<List<ItemInfoModel>>>()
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
     * The callback is nullable, and a null callback makes the posted runner do nothing.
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
     * The template list is never cached. The request is sent as a POST with an empty form body,
     * because no parameters are added.
     */
    private class TemplateListFetchTask(
            private val callback: ((List<TemplateModel>?, String?) -> Unit)?
    ) : () -> Unit {
        override fun invoke() {
            val client = HttpClientHolder.instance
            val apiPath = "/ai/getAllTemplate"
            val fullApi = getBaseUrl() + apiPath

            val formParams = hashMapOf<String, String>()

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
                    val baseResp = GsonUtil.getGson().fromJson<IBaseResp<List<TemplateModel>>>(responseJson, TemplateListType().type)
                    resultRef.element = baseResp
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (resultRef.element == null) {
                val errorRef = Ref.ObjectRef<String?>().apply { element = "网络或链接错误，请重试" }
                if (!NetworkUtils.c()) {
                    ThreadUtils.post(ClearCacheTask(errorRef))
                }
                resultRef.element = IBaseResp(
                    code = AppConfig.instance.errorCodeNetwork,
                    msg = errorRef.element
                )
            } else if (!resultRef.element!!.verify()) {
                // The code and msg of a rejected reply are kept, and the template data is cleared.
                resultRef.element!!.data = null
            }
            ThreadUtils.post(TemplateListCallbackRunner(callback, resultRef))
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
            // Only data is passed on, so callers cannot tell an error response from a rejected
            // one. Both arrive as null.
            callback(resultRef.element?.data)
        }
    }
    /**
     * The task fetches the hot keyword list, answering from the cache first when a valid entry
     * exists.
     */
    private class HotListFetchTask(
            private val callback: ((List<String>?) -> Unit)
    ) : () -> Unit {
        override fun invoke() {
            val client = HttpClientHolder.instance
            val apiPath = "/ai/getHotList"
            val fullApi = getBaseUrl() + apiPath

            val formParams = hashMapOf<String, String>()

            val cacheKey = client.buildCacheKey(fullApi, formParams)
            val getJsonCache = JsonCache.instance.get(cacheKey)
            val resultRef = Ref.ObjectRef<IBaseResp<List<String>>?>()
            // An empty or corrupt cache entry is treated as a miss and falls through to the
            // network.
            resultRef.element = (if (getJsonCache.isNullOrEmpty()) null else try {
                GsonUtil.getGson().fromJson<IBaseResp<List<String>>>(getJsonCache, HotListCacheType().type).apply {
                    DebugLog.Logger.log(JsonCache.instance.tag, "从缓存获取key：$cacheKey;value=${getJsonCache}")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            })

            if (resultRef.element != null) {
                ThreadUtils.post(HotListCallbackRunner(callback, resultRef))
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
                    val baseResp = GsonUtil.getGson().fromJson<IBaseResp<List<String>>>(responseJson, HotListResponseType().type)
                    resultRef.element = baseResp
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (resultRef.element == null) {
                val errorRef = Ref.ObjectRef<String?>().apply { element = "网络或链接错误，请重试" }
                if (!NetworkUtils.c()) {
                    ThreadUtils.post(ClearCacheTask(errorRef))
                }
                resultRef.element = IBaseResp(
                    code = AppConfig.instance.errorCodeNetwork,
                    msg = errorRef.element
                )
            } else if (resultRef.element!!.verify()) {
                // The hot list is cached only after verify() passes.
                val toJsonStr = GsonUtil.getGson().toJson(resultRef.element)
                JsonCache.instance.put(cacheKey, toJsonStr)
            } else {
                resultRef.element!!.data = null
            }
            ThreadUtils.post(HotListCallbackRunner(callback, resultRef))
        }
    }
}
