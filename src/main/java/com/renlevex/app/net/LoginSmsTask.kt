/*
 * Posts phone and code as form fields to the SMS login endpoint, parses the reply into
 * IBaseResp<UserModel> with LoginSmsTypeToken, and passes it to callback through LoginSmsCallback
 * on runOnMain. The request runs synchronously inside invoke.
 */
package com.renlevex.app.net

import app.cache.AppConfig
import app.cache.ShowToastTask
import app.cache.HttpClientHolder
import com.blankj.utilcode.util.NetworkUtils
import com.renlevex.app.db.model.UserModel
import okhttp3.FormBody
import okhttp3.Request
import app.common.GsonUtil
import app.util.thread.runOnMain

internal class LoginSmsTask(
    private val phone: String,
    private val code: String,
    private val callback: (IBaseResp<UserModel>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val httpClient = HttpClientHolder
        val url = HttpService.getBaseUrl() + "/user/loginSms"
        // HashMap iteration order is not fixed, so the two form fields may be written in either
        // order; both go in the body, not the URL.
        val params = HashMap<String, String>().apply {
            put("phone", phone)
            put("code", code)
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
        var response: IBaseResp<UserModel>? = null
        responseBody?.takeIf { it.isNotEmpty() }?.let {
            response = try {
                GsonUtil.gson.fromJson<IBaseResp<UserModel>>(it, LoginSmsTypeToken().type)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        // A null or empty body, or JSON that Gson rejects, leaves response null, and an error
        // response with AppConfig.errorCodeNetwork replaces it, so callback never receives null.
        if (response == null) {
            response = IBaseResp<UserModel>(
                AppConfig.errorCodeNetwork,
                "网络或链接错误，请重试"
            ).apply {
                // Only when the device is offline is ShowToastTask posted with the message.
                if (!NetworkUtils.isConnected()) {
                    runOnMain(ShowToastTask(msg))
                }
            }
        } else if (!response!!.verify()) {
            response!!.data = null
        }
        runOnMain(LoginSmsCallback(callback, response!!))
    }
}
