/*
 * Posts content as a form field to the context-check endpoint, parses the reply into
 * IBaseResp<RecognitionResult>, and delivers it through CheckContextCallback on runOnMain. invoke
 * runs the request synchronously.
 */
package com.renlevex.app.net

import app.analysis.model.RecognitionResult
import app.cache.AppConfig
import app.cache.ShowToastTask
import app.cache.HttpClientHolder
import com.blankj.utilcode.util.NetworkUtils
import okhttp3.FormBody
import okhttp3.Request
import app.common.GsonUtil
import app.util.thread.runOnMain

internal class CheckContextTask(
    private val content: String,
    private val callback: (IBaseResp<RecognitionResult>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val httpClient = HttpClientHolder
        val url = HttpService.getBaseUrl() + "/ai/checkContext"
        val params = HashMap<String, String>().apply {
            put("content", content)
        }
        val req = Request.Builder().apply {
            url(url)
            val formBody = FormBody.Builder()
            for ((key, value) in params) {
                formBody.add(key, value)
            }
            post(formBody.build())
        }
        val responseBody = httpClient.execute(req.build())
        var response: IBaseResp<RecognitionResult>? = null
        responseBody?.takeIf { it.isNotEmpty() }?.let {
            // Here the assignment sits inside try, so a throw leaves response null and the
            // fallback below applies.
            try {
                response = GsonUtil.gson.fromJson<IBaseResp<RecognitionResult>>(
                    it,
                    CheckContextTypeToken().type
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Null, empty or unparseable replies become an error response carrying
        // AppConfig.errorCodeNetwork; the toast appears only when NetworkUtils reports the device
        // offline.
        if (response == null) {
            response = IBaseResp<RecognitionResult>(
                AppConfig.errorCodeNetwork,
                "网络或链接错误，请重试"
            ).apply {
                if (!NetworkUtils.isConnected()) {
                    runOnMain(ShowToastTask(msg))
                }
            }
        } else {
            // Whatever verify() returns, data is left as parsed, unlike the tasks that clear it
            // when verify() fails.
            response!!.verify()
        }
        runOnMain(CheckContextCallback(callback, response!!))
    }
}
