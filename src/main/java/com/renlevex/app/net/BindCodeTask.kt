package com.renlevex.app.net

import app.cache.AppConfig
import app.cache.ClearCacheTask
import app.cache.HttpClientHolder
import common.base.utils.json.getGson
import common.base.utils.thread.ThreadUtils
import com.blankj.utilcode.util.NetworkUtils
import okhttp3.FormBody
import okhttp3.Request

/**
 * Runs on a background thread because it blocks on the HTTP call; the result is always delivered
 * on the UI thread. The code travels in the URL path, so the form body stays empty.
 */
internal class BindCodeTask(
    private val code: String,
    private val callback: (IBaseResp<*>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val httpClient = HttpClientHolder.instance
        val url = HttpService.baseUrl + "/user/bindCode" + "/" + code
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
        // A null or empty body skips parsing and falls through to the network-error response
        // below.
        responseBody?.takeIf { it.isNotEmpty() }?.let {
            response = try {
                getGson().fromJson<IBaseResp<*>>(it, RedeemCodeTypeToken().type)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        if (response == null) {
            response = IBaseResp<Any>(
                AppConfig.errorCodeNetwork,
                "网络或链接错误，请重试"
            ).apply {
                // Only when the device is offline is ClearCacheTask posted, with the error
                // message.
                if (!NetworkUtils.isConnected()) {
                    ThreadUtils.runOnUiThread(ClearCacheTask(msg))
                }
            }
        } else if (!response!!.verify()) {
            response!!.data = null
        }
        ThreadUtils.runOnUiThread(RedeemCodeResponseHandler(callback, response!!))
    }
}
