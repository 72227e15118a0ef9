/*
 * Requests a login SMS code with a form POST to /sms/login and reports (success, message) on the
 * main thread. Within invoke it builds the form, executes the request, parses the reply and
 * normalises it. A missing or unparsable reply becomes a network-error response. The success flag
 * is then taken from verify on whichever response remains.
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

internal class SendSmsCodeTask(
    private val phone: String,
    private val countryId: String,
    private val callback: (Boolean, String) -> Unit
) : () -> Unit {
    override fun invoke() {
        val path = "/sms/login"
        val url = HttpService.getBaseUrl() + path
        val httpClient = HttpClientHolder

        val params = hashMapOf(
            "phone" to phone,
            "countryId" to countryId
        )
        val request = Request.Builder()
        request.url(url)

        // Both values are non-null Strings, so the !! never throws.
        val formBuilder = FormBody.Builder()
        for (key in params.keys) {
            val value = params[key]
            formBuilder.add(key, value!!)
        }
        request.post(formBuilder.build())

        val responseStr = httpClient.execute(request.build())

        var resp: IBaseResp<Any?>? = null
        // No parsing happens when the reply is null or empty, and a parse exception is logged and
        // discarded.
        if (!responseStr.isNullOrEmpty()) {
            try {
                val gson = GsonUtil.gson
                resp = gson.fromJson(responseStr, SendSmsCodeRespType().type)
            } catch (e: Exception) {
                e.printStackTrace()
                resp = null
            }
        }

        if (resp == null) {
            resp = IBaseResp(AppConfig.errorCodeNetwork, "网络或链接错误，请重试")
            if (!NetworkUtils.isConnected()) {
                // Only offline failures show the message as a toast; a bad response while connected does
                // not.
                runOnMain(ShowToastTask(resp.msg))
            }
        } else if (!resp.verify()) {
            // The data is cleared but the message is kept, so the caller can still show the
            // server's reason.
            resp.data = null
        }

        // resp is non-null here, so success is exactly resp.verify(). For the fallback response,
        // it depends on how verify treats the network-error code.
        val success = resp?.verify() == true
        runOnMain(SendSmsCodeCallback(callback, success, resp))
    }
}
