/*
 * Reports one statistics event as a JSON POST to /other/statistics and hands the response to the
 * caller on the main thread. The model's type and content become the body. The reply is then
 * parsed and normalised like the other tasks: missing or bad replies become a network-error
 * response, and unverified replies lose their data.
 */
package com.renlevex.app.net

import app.cache.AppConfig
import app.cache.ShowToastTask
import app.cache.HttpClientHolder
import app.network.JsonRequestBody
import com.blankj.utilcode.util.NetworkUtils
import com.renlevex.app.manager.StatisticsModel
import okhttp3.Request
import app.common.GsonUtil
import app.util.thread.runOnMain

internal class StatisticsTask(
    private val model: StatisticsModel,
    private val callback: (IBaseResp<Any?>?) -> Unit
) : () -> Unit {
    override fun invoke() {
        val path = "/other/statistics"
        val url = HttpService.getBaseUrl() + path
        val httpClient = HttpClientHolder

        // type is sent as its string form, so a type of 3 is sent as "3".
        val params = hashMapOf(
            "type" to model.type.toString(),
            "content" to model.content
        )
        val request = Request.Builder()
        request.url(url)

        val bodyBuilder = JsonRequestBody()
        bodyBuilder.setJson(GsonUtil.gson.toJson(params))
        request.post(bodyBuilder.toRequestBody())

        val responseStr = httpClient.execute(request.build())

        var resp: IBaseResp<Any?>? = null
        if (!responseStr.isNullOrEmpty()) {
            try {
                val gson = GsonUtil.gson
                resp = gson.fromJson(responseStr, StatisticsRespType().type)
            } catch (e: Exception) {
                e.printStackTrace()
                resp = null
            }
        }

        if (resp == null) {
            resp = IBaseResp(AppConfig.errorCodeNetwork, "网络或链接错误，请重试")
            if (!NetworkUtils.isConnected()) {
                runOnMain(ShowToastTask(resp.msg))
            }
        } else if (!resp.verify()) {
            // A reply that fails verify still reaches the caller, but with null data.
            resp.data = null
        }

        runOnMain(StatisticsCallback(callback, resp))
    }
}
