package com.renlevex.app.net

import app.cache.AppConfig
import app.cache.ClearCacheTask
import app.cache.HttpClientHolder
import app.cache.payload.TemplatePayload
import com.renlevex.app.activities.chat.model.ChatRespContent
import common.base.utils.thread.ThreadUtils
import common.base.utils.http.RequestJsonBody
import common.base.utils.json.getGson
import com.blankj.utilcode.util.NetworkUtils
import okhttp3.Request

/**
 * 发送模板文本请求
 */
internal class ChatTemplateTextTask(
    private val payload: TemplatePayload,
    private val start: Long,
    private val callback: (msg: String?, content: ChatRespContent?) -> Unit,
) : () -> Unit {
    /**
     * Blocks on the request, so call it off the UI thread. The payload map is sent as a JSON body,
     * not a form.
     */
    override fun invoke() {
        val httpClient = HttpClientHolder.instance
        val url = HttpService.baseUrl + "/ai/templateText"
        val params = payload.toMap()
        val req = Request.Builder().apply {
            url(url)
            val body = RequestJsonBody().apply {
                json = getGson().toJson(params)
            }
            post(body.build())
        }
        val responseBody = httpClient.execute(req.build())
        var response: IBaseResp<ChatRespContent>? = null
        // Unparseable JSON is logged and treated like an empty body.
        responseBody?.takeIf { it.isNotEmpty() }?.let {
            response = try {
                getGson().fromJson<IBaseResp<ChatRespContent>>(
                    it,
                    ChatTemplateTextTypeToken().type
                )
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        // Every failure path ends in a non-null response, so the callback always gets a code and
        // message.
        if (response == null) {
            response = IBaseResp<ChatRespContent>(
                AppConfig.errorCodeNetwork,
                "网络或链接错误，请重试"
            ).apply {
                if (!NetworkUtils.isConnected()) {
                    ThreadUtils.runOnUiThread(ClearCacheTask(msg))
                }
            }
        } else if (!response!!.verify()) {
            response!!.data = null
        }
        ThreadUtils.runOnUiThread(ChatTemplateTextCallback(response!!, start, callback))
    }
}
