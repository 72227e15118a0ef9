/*
 * Posts the code as the last path segment of a bind request, parses the reply as a generic
 * IBaseResp through SendWarnTypeToken, and hands the result to callback in a SendWarnCallback
 * through runOnMain. invoke performs the HTTP call synchronously before it posts anything.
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

internal class BindCodeTask(
    private val code: String,
    private val callback: (IBaseResp<*>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val httpClient = HttpClientHolder
        val url = HttpService.getBaseUrl() + "/user/bindCode" + "/" + code
        // The map stays empty, so the posted form body has no fields and the code travels only in
        // the URL.
        val params = HashMap<String, String>()
        val req = Request.Builder().apply {
            url(url)
            val formBody = FormBody.Builder()
            for ((key, value) in params) {
                formBody.add(key, value)
            }
            post(formBody.build())
        }
        val responseBody = httpClient.execute(req.build())
        var response: IBaseResp<*>? = null
        responseBody?.takeIf { it.isNotEmpty() }?.let {
            response = try {
                GsonUtil.gson.fromJson<IBaseResp<*>>(it, SendWarnTypeToken().type)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        // A null, empty or unparseable body ends up here and is replaced by an error response with
        // AppConfig.errorCodeNetwork, so callback never receives null.
        if (response == null) {
            response = IBaseResp<Any>(
                AppConfig.errorCodeNetwork,
                "网络或链接错误，请重试"
            ).apply {
                // Only when the device is offline is ShowToastTask posted, with the error
                // message.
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
