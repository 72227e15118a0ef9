/*
 * Sends a TemplatePayload as a JSON POST, parses the reply into IBaseResp<ChatRespContent> with
 * ChatTemplateTextTypeToken, and posts a ChatTemplateTextCallback through runOnMain, which carries
 * start on for the timing log. The HTTP call runs synchronously inside invoke.
 */
package com.renlevex.app.net

import app.cache.AppConfig
import app.cache.ShowToastTask
import app.cache.HttpClientHolder
import app.cache.payload.TemplatePayload
import com.renlevex.app.activities.chat.model.ChatRespContent
import app.network.JsonRequestBody
import com.blankj.utilcode.util.NetworkUtils
import okhttp3.Request
import app.common.GsonUtil
import app.util.thread.runOnMain

/**
 * 发送模板文本请求
 */
internal class ChatTemplateTextTask(
    private val payload: TemplatePayload,
    private val start: Long,
    private val callback: (msg: String?, content: ChatRespContent?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val httpClient = HttpClientHolder
        val url = HttpService.getBaseUrl() + "/ai/templateText"
        val params = payload.toMap()
        val req = Request.Builder().apply {
            url(url)
            // The map from toMap is serialized with the shared Gson instance, so the body's JSON
            // keys are the map's keys.
            val body = JsonRequestBody().setJson(GsonUtil.gson.toJson(params))
            post(body.toRequestBody())
        }
        val responseBody = httpClient.execute(req.build())
        var response: IBaseResp<ChatRespContent>? = null
        responseBody?.takeIf { it.isNotEmpty() }?.let {
            response = try {
                GsonUtil.gson.fromJson<IBaseResp<ChatRespContent>>(
                    it,
                    ChatTemplateTextTypeToken().type
                )
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        // Parse failures and null or empty bodies all fall through to an error response;
        // ShowToastTask is posted with its message only when NetworkUtils reports no connection.
        if (response == null) {
            response = IBaseResp<ChatRespContent>(
                AppConfig.errorCodeNetwork,
                "网络或链接错误，请重试"
            ).apply {
                if (!NetworkUtils.isConnected()) {
                    runOnMain(ShowToastTask(msg))
                }
            }
        } else if (!response!!.verify()) {
            // A response that fails verify() keeps its msg but loses data, so
            // ChatTemplateTextCallback skips consumeChatCount.
            response!!.data = null
        }
        runOnMain(ChatTemplateTextCallback(response!!, start, callback))
    }
}
