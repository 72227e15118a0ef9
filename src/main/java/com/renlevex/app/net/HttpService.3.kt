package com.renlevex.app.net

import app.cache.AppConfig
import app.cache.ClearCacheTask
import app.cache.HttpClientHolder
import app.cache.payload.TemplatePayload
import app.manager.UserStore
import app.analysis.model.RecognitionResult
import com.base.lib.http.JsonBody
import com.base.lib.json.getGson
import com.base.lib.log.DebugLog
import com.base.lib.thread.ThreadUtils
import com.blankj.utilcode.util.NetworkUtils
import com.google.gson.reflect.TypeToken
import com.selladex.lib_base.utils.IKeepAll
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
import java.io.File
import java.util.HashMap
import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

object HttpService {

    // 控制下载地址是否切换到测试域名
    private val DEBUG = false
    /**
     * Read once when the object is first used; later changes to AppConfig's base URL are not
     * picked up.
     */
    val BASE_URL = AppConfig.getBaseUrl()

    // 通用获取file下载接口
    fun getDownloadUrl(fileName: String): String {
        // DEBUG is a constant false here, so the address is always built on BASE_URL, e.g.
        // BASE_URL + "/other/file/commonDownload/a.png".
        return "${if (DEBUG) "https://www.debug-host.example" else BASE_URL}/other/file/commonDownload/${fileName}"
    }

    class CozeExeModel(var workflow_id: String = "", var execute_id: String = "") : IKeepAll

    // 查询coze状态的接口
    private fun checkCozeExecute(model: CozeExeModel): IBaseResp<HashMap<String, Any>> {
        val client = HttpClientHolder.client
        val url = "$BASE_URL/coze/checkCozeExecute?workflow_id=${model.workflow_id}&execute_id=${model.execute_id}"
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
        val tData: IBaseResp<HashMap<String, Any>>? = if (!res.isNullOrEmpty()) {
            try {
                val t = object : TypeToken<IBaseResp<HashMap<String, Any>>>() {}
                getGson().fromJson<IBaseResp<HashMap<String, Any>>>(res, t.type)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else null
        return if (tData == null) {
            val msg = Ref.ObjectRef<String>()
            msg.element = "网络或链接错误，请重试"
            // ClearCacheTask runs on the main thread only when the device reports no connection;
            // the message string is wrapped in a Ref so that task receives it by reference.
            if (!NetworkUtils.isConnected()) ThreadUtils.runOnMain(ClearCacheTask(msg))
            IBaseResp<HashMap<String, Any>>(AppConfig.getErrorCodeNetwork(), msg.element)
        } else {
            // A response that fails verify() keeps its code and msg but loses its data, which
            // callers treat as failure.
            if (!tData.verify()) tData.data = null
            tData
        }
    }

    // 循环查询coze任务结果，最多20次，每次间隔8秒；出错时不计次数
    fun pollCozeExecute(model: CozeExeModel): Pair<String, HashMap<String, Any>?> {
        var i = 0
        // The counter advances only after a completed check that neither succeeded nor hit -5406,
        // so a check that throws retries at once with no sleep and is not counted; repeated
        // exceptions keep the loop running without bound.
        while (i < 20) {
            try {
                val item = checkCozeExecute(model)
                val data = item.data
                // Success needs both code 0 and non-null data; data was already cleared by
                // checkCozeExecute when verify() failed, so a code 0 reply that fails verification
                // keeps polling.
                if (item.code == 0 && data != null) return Pair("", data)
                // -5406 ends polling early and hands the server's message to the caller as the
                // error text.
                if (item.code == -5406) {
                    return Pair(item.msg, null)
                }
                // Blocks the calling thread for 8 seconds per attempt, so 20 counted attempts take
                // at least 160 seconds; call this only off the main thread.
                Thread.sleep(8000)
                i++
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Reached only after 20 counted attempts; the first element is empty on success and holds
        // an error message otherwise.
        return Pair("任务查询失败", null)
    }

    class UploadModel(var fileName: String) : IKeepAll

    fun uploadFile(mFile: File, call: (Boolean, String?) -> Unit) {
        ThreadUtils.runOnIO(
            FileUploadTask(mFile, call)
        )
    }

    class AdItemModel(var url: String) : IKeepAll

    /**
     * The request runs on the IO thread and the callback always runs on the main thread; the call
     * receives (msg, data), and data is null on any failure.
     */
    fun sendChatMessage(params: HashMap<String, String>, call: (String?, ChatRespContent?) -> Unit) {
        val startTime = System.currentTimeMillis()
        ThreadUtils.runOnIO {
            val client = HttpClientHolder.client
            val url = "$BASE_URL/ai/sendReq"
            val builder = Request.Builder()
            builder.url(url)
            val jsonBody = JsonBody()
            jsonBody.setText(getGson().toJson(params))
            builder.post(jsonBody.build())
            val res = client.execute(builder.build())
            val tData: IBaseResp<ChatRespContent>? = if (!res.isNullOrEmpty()) {
                try {
                    val t = object : TypeToken<IBaseResp<ChatRespContent>>() {}
                    getGson().fromJson<IBaseResp<ChatRespContent>>(res, t.type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else null
            val resp: IBaseResp<ChatRespContent>? = if (tData == null) {
                val msg = Ref.ObjectRef<String>()
                msg.element = "网络或链接错误，请重试"
                if (!NetworkUtils.isConnected()) ThreadUtils.runOnMain(ClearCacheTask(msg))
                IBaseResp<ChatRespContent>(AppConfig.getErrorCodeNetwork(), msg.element)
            } else {
                if (!tData.verify()) tData.data = null
                tData
            }
            // The chat count is consumed only when data came back non-null, so failed or
            // unverified replies do not use up the quota.
            ThreadUtils.runOnMain {
                val data = resp?.data
                val msg = resp?.msg
                if (data != null) UserStore.consumeChatCount()
                // Elapsed time is integer seconds measured from before the IO hop, so queue wait
                // is included and anything under one second logs as 0.
                DebugLog.log("MyDebug-耗时", "sendChatMessage---->请求耗时：${(System.currentTimeMillis() - startTime)/1000}秒")
                call(msg, data)
            }
        }
    }

    /**
     * Posts to the same /ai/sendReq endpoint as sendChatMessage and also consumes a chat count on
     * success; only the log label differs.
     */
    fun sendTemplateReq(params: HashMap<String, String>, call: (String?, ChatRespContent?) -> Unit) {
        val startTime = System.currentTimeMillis()
        ThreadUtils.runOnIO {
            val client = HttpClientHolder.client
            val url = "$BASE_URL/ai/sendReq"
            val builder = Request.Builder()
            builder.url(url)
            val jsonBody = JsonBody()
            jsonBody.setText(getGson().toJson(params))
            builder.post(jsonBody.build())
            val res = client.execute(builder.build())
            val tData: IBaseResp<ChatRespContent>? = if (!res.isNullOrEmpty()) {
                try {
                    val t = object : TypeToken<IBaseResp<ChatRespContent>>() {}
                    getGson().fromJson<IBaseResp<ChatRespContent>>(res, t.type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else null
            val resp: IBaseResp<ChatRespContent>? = if (tData == null) {
                val msg = Ref.ObjectRef<String>()
                msg.element = "网络或链接错误，请重试"
                if (!NetworkUtils.isConnected()) ThreadUtils.runOnMain(ClearCacheTask(msg))
                IBaseResp<ChatRespContent>(AppConfig.getErrorCodeNetwork(), msg.element)
            } else {
                if (!tData.verify()) tData.data = null
                tData
            }
            ThreadUtils.runOnMain {
                val data = resp?.data
                val msg = resp?.msg
                if (data != null) UserStore.consumeChatCount()
                DebugLog.log("MyDebug-耗时", "sendTemplateReq---->请求耗时：${(System.currentTimeMillis() - startTime)/1000}秒")
                call(msg, data)
            }
        }
    }

    /**
     * Another client of /ai/sendReq with the same parsing, quota consumption and main-thread
     * callback as sendChatMessage.
     */
    fun sendSearchRequest(req: HashMap<String, String>, call: (String?, ChatRespContent?) -> Unit) {
        val startTime = System.currentTimeMillis()
        ThreadUtils.runOnIO {
            val client = HttpClientHolder.client
            val url = "$BASE_URL/ai/sendReq"
            val builder = Request.Builder()
            builder.url(url)
            val jsonBody = JsonBody()
            jsonBody.setText(getGson().toJson(req))
            builder.post(jsonBody.build())
            val res = client.execute(builder.build())
            val tData: IBaseResp<ChatRespContent>? = if (!res.isNullOrEmpty()) {
                try {
                    val t = object : TypeToken<IBaseResp<ChatRespContent>>() {}
                    getGson().fromJson<IBaseResp<ChatRespContent>>(res, t.type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else null
            val resp: IBaseResp<ChatRespContent>? = if (tData == null) {
                val msg = Ref.ObjectRef<String>()
                msg.element = "网络或链接错误，请重试"
                if (!NetworkUtils.isConnected()) ThreadUtils.runOnMain(ClearCacheTask(msg))
                IBaseResp<ChatRespContent>(AppConfig.getErrorCodeNetwork(), msg.element)
            } else {
                if (!tData.verify()) tData.data = null
                tData
            }
            ThreadUtils.runOnMain {
                val data = resp?.data
                val msg = resp?.msg
                if (data != null) UserStore.consumeChatCount()
                DebugLog.log("MyDebug-耗时", "sendSearchRequest---->请求耗时：${(System.currentTimeMillis() - startTime)/1000}秒")
                call(msg, data)
            }
        }
    }

    fun sendSmsCode(countryId: String, phone: String, call: (Boolean, String?) -> Unit) {
        ThreadUtils.runOnIO(
            SendSmsCodeTask(phone, countryId, call)
        )
    }

    /**
     * type is passed through to ShortUrlRequestTask and defaults to 1; the request itself runs on
     * the IO thread.
     */
    fun commonRequest(
        shortUrl: String,
        params: HashMap<String, String>,
        type: Int = 1,
        call: (Boolean, String?, HashMap<String, Any>?) -> Unit
    ) {
        ThreadUtils.runOnIO(
            ShortUrlRequestTask(shortUrl, params, type, call)
        )
    }

    fun sendAiRequest(req: HashMap<String, String>, call: (String?, ChatRespContent?) -> Unit) {
        ThreadUtils.runOnIO(
            AiRequestTask(req, call)
        )
    }

    fun sendMultipartRequest(req: TemplatePayload, call: (String?, ChatRespContent?) -> Unit) {
        val startTime = System.currentTimeMillis()
        ThreadUtils.runOnIO(
            ChatTemplateTextTask(req, startTime, call)
        )
    }

    fun sendCreateTheme(
        title: String,
        themeId: String,
        content: String,
        groupId: String,
        sendName: String,
        call: (IBaseResp<ChatRespContent>?) -> Unit
    ) {
        ThreadUtils.runOnIO(
            SendChatTask(title, themeId, content, groupId, sendName, call)
        )
    }

    fun uploadStatistics(data: StatisticsModel, call: (IBaseResp<*>?) -> Unit) {
        ThreadUtils.runOnIO(
            StatisticsTask(data, call)
        )
    }

    fun sendFeedback(content: String, call: (IBaseResp<*>?) -> Unit) {
        ThreadUtils.runOnIO(
            SendWarnTask(content, call)
        )
    }

    fun loginWithSmsCode(phone: String, code: String, call: (IBaseResp<UserModel>?) -> Unit) {
        ThreadUtils.runOnIO(
            LoginSmsTask(phone, code, call)
        )
    }

    fun createPayOrder(goodId: String, payType: String, call: (IBaseResp<PayModel?>?) -> Unit) {
        ThreadUtils.runOnIO(
            CreatePreOrder(goodId, payType, call)
        )
    }

    // 查询会员信息
    fun fetchVipSaleInfo(call: (IBaseResp<UserVipSaleModel>) -> Unit) {
        ThreadUtils.runOnIO {
            val client = HttpClientHolder.client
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
                    getGson().fromJson<IBaseResp<UserVipSaleModel>>(res, t.type)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else null
            val resp: IBaseResp<UserVipSaleModel> = if (tData == null) {
                val msg = Ref.ObjectRef<String>()
                msg.element = "网络或链接错误，请重试"
                if (!NetworkUtils.isConnected()) ThreadUtils.runOnMain(ClearCacheTask(msg))
                IBaseResp<UserVipSaleModel>(AppConfig.getErrorCodeNetwork(), msg.element)
            } else {
                if (!tData.verify()) tData.data = null
                tData
            }
            ThreadUtils.runOnMain {
                // The sale info is stored only when the response is OK; an error response is still
                // passed to the callback unchanged.
                if (resp.isOk()) UserStore.setVipSale(resp.data)
                call(resp)
            }
        }
    }

    fun redeemCode(code: String, call: (IBaseResp<*>?) -> Unit) {
        ThreadUtils.runOnIO(
            BindCodeTask(code, call)
        )
    }

    fun checkVipStatus(call: (Boolean, String?) -> Unit) {
        ThreadUtils.runOnIO(
            UserInfoLoader(call)
        )
    }

    fun checkLoginStatus(call: (Boolean, String?) -> Unit) {
        ThreadUtils.runOnIO(
            AccountDestroyer(call)
        )
    }

    fun fetchItemConfigs(call: (List<AppItemConfig>?) -> Unit) {
        ThreadUtils.runOnIO(
            FetchAppConfigs(call)
        )
    }

    fun fetchTagList(call: (List<String?>?) -> Unit) {
        ThreadUtils.runOnIO(
            TagListFetchTask(call)
        )
    }

    fun fetchTemplates(call: (List<TemplateModel?>?, String?) -> Unit) {
        ThreadUtils.runOnIO(
            TemplateListFetchTask(call)
        )
    }

    fun fetchVipSale(call: (IBaseResp<UserVipSaleModel?>?) -> Unit) {
        ThreadUtils.runOnIO(
            VipSaleFetchTask(call)
        )
    }

    fun fetchGoodList(refresh: Boolean, call: (List<GoodModel?>?, String?) -> Unit) {
        ThreadUtils.runOnIO(
            GoodsFetchTask(refresh, call)
        )
    }

    fun fetchItemParents(call: (IBaseResp<List<ItemParentModel?>?>?) -> Unit) {
        ThreadUtils.runOnIO(
            FetchItemParents(call)
        )
    }

    fun fetchAiTextTemplates(call: (IBaseResp<List<AiTextCreateModel?>?>?) -> Unit) {
        ThreadUtils.runOnIO(
            FetchAiCreateConfigs(call)
        )

    }

    fun downloadFile(fileName: String) {
        ThreadUtils.runOnIO(
            CommonDelete(fileName)
        )
    }

    fun fetchItemInfos(pId: String, type: String, call: (IBaseResp<List<ItemInfoModel?>?>?) -> Unit) {
        ThreadUtils.runOnIO(
            ItemInfoLoader(pId, type, call)
        )
    }

    fun fetchItemInfoConfig(childId: String, config: Boolean = false, call: (IBaseResp<List<ItemInfoConfig?>?>?) -> Unit) {
        ThreadUtils.runOnIO(
            ItemKeywordsFetchTask(config, childId, call)
        )
    }

    fun generateText(content: String, call: (IBaseResp<RecognitionResult?>?) -> Unit) {
        ThreadUtils.runOnIO(
            CheckContextTask(content, call)
        )
    }

    /**
     * The match ignores case, so "PHOTO.JPG" maps to image/jpeg; any other extension, including
     * none, returns null.
     */
    fun getMimeType(file: File): String? {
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

    fun fetchNotice(call: (IBaseResp<*>?) -> Unit) {
        ThreadUtils.runOnIO(
            MinusUserRequest(call)
        )
    }
}
