/*
 * Posts content as a form field to the warning endpoint, parses the reply as an IBaseResp whose
 * data type is left open, and returns it to callback through SendWarnCallback on runOnMain.
 */
package com.renlevex.app.net

import app.cache.AppConfig
import app.cache.ShowToastTask
import app.cache.HttpClientHolder
import com.blankj.utilcode.util.NetworkUtils
import okhttp3.FormBody
import okhttp3.Request
import app.common.GsonUtil
import app.util.thread.runOnMain

internal class SendWarnTask(
    private val content: String,
    private val callback: (IBaseResp<*>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val httpClient = HttpClientHolder
        val url = HttpService.getBaseUrl() + "/other/sendWarn"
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
        // Because data's type is a wildcard, Gson fills it with generic JSON structures such as
        // maps and lists.
        var response: IBaseResp<*>? = null
        responseBody?.takeIf { it.isNotEmpty() }?.let {
            response = try {
                GsonUtil.gson.fromJson<IBaseResp<*>>(it, SendWarnTypeToken().type)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        // Empty, null or unparseable bodies become an error response; the toast is posted only
        // when the device reports no connection.
        if (response == null) {
            response = IBaseResp<Any>(
                AppConfig.errorCodeNetwork,
                "网络或链接错误，请重试"
            ).apply {
                if (!NetworkUtils.isConnected()) {
                    runOnMain(ShowToastTask(msg))
                }
            }
        } else if (!response!!.verify()) {
            response!!.data = null
        }
        runOnMain(SendWarnCallback(callback, response!!))
    }
}
