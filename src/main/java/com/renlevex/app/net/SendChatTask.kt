/*
 * Sends one chat message as a form POST to /ai/sendChat and hands the reply to the caller on the
 * main thread. Everything happens in order inside invoke: build the form, execute, parse,
 * normalise, then post SendChatCallback. An empty or unparsable reply is replaced by a
 * network-error response, so the callback never gets null. A reply that fails verify has its data
 * cleared, which also stops SendChatCallback from consuming a chat count.
 */
package com.renlevex.app.net

import app.cache.AppConfig
import app.cache.ShowToastTask
import app.cache.HttpClientHolder
import com.blankj.utilcode.util.NetworkUtils
import com.renlevex.app.activities.chat.model.ChatRespContent
import okhttp3.FormBody
import okhttp3.Request
import app.common.GsonUtil
import app.util.thread.runOnMain

internal class SendChatTask(
    private val title: String,
    private val themeId: String,
    private val content: String,
    private val groupId: String,
    private val sendName: String,
    private val callback: (IBaseResp<ChatRespContent>?) -> Unit
) : () -> Unit {
    override fun invoke() {
        val path = "/ai/sendChat"
        val url = HttpService.getBaseUrl() + path
        val httpClient = HttpClientHolder

        // Every value is a non-null constructor String, so the !! below cannot throw.
        val params = hashMapOf(
            "title" to title,
            "themeId" to themeId,
            "content" to content,
            "groupId" to groupId,
            "sendName" to sendName
        )
        val request = Request.Builder()
        request.url(url)

        val formBuilder = FormBody.Builder()
        for (key in params.keys) {
            val value = params[key]
            formBuilder.add(key, value!!)
        }
        request.post(formBuilder.build())

        // A null or empty reply skips parsing and falls through to the network-error response.
        val responseStr = httpClient.execute(request.build())

        var resp: IBaseResp<ChatRespContent>? = null
        if (!responseStr.isNullOrEmpty()) {
            try {
                val gson = GsonUtil.gson
                // Malformed JSON is caught and treated the same as no reply.
                resp = gson.fromJson(responseStr, ChatRespType().type)
            } catch (e: Exception) {
                e.printStackTrace()
                resp = null
            }
        }

        if (resp == null) {
            // Offline failures also show the message as a toast on the UI thread.
            resp = IBaseResp(AppConfig.errorCodeNetwork, "网络或链接错误，请重试")
            if (!NetworkUtils.isConnected()) {
                runOnMain(ShowToastTask(resp.msg))
            }
        } else if (!resp.verify()) {
            // The code and message are kept, so the caller still sees the server's reason, but the
            // data is dropped.
            resp.data = null
        }

        runOnMain(SendChatCallback(resp, callback))
    }
}
