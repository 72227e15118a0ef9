/*
 * Submits a JSON POST that returns an execution model, then queries that execution and reports the
 * result through a three-argument callback on the main thread. If the query's error text reports a
 * gps quota overflow, the request is resubmitted through postWithRetry with one fewer retry and a
 * toast is shown. Any other query outcome goes to SuccessCallback. A failed or unverified
 * submission goes to FailureCallback.
 */
package com.renlevex.app.net

import app.cache.AppConfig
import app.cache.ShowToastTask
import app.cache.HttpClientHolder
import app.network.JsonRequestBody
import com.blankj.utilcode.util.NetworkUtils
import okhttp3.Request
import app.common.GsonUtil
import app.logging.DebugLog
import app.util.thread.runOnMain

internal class SendWithRetryTask(
    private val path: String,
    private val params: HashMap<String, String>,
    private val retries: Int,
    private val callback: (Boolean, String?, HashMap<String, Any?>?) -> Unit
) : () -> Unit {

    override fun invoke() {
        // This path has no leading slash, so one is added here. CreateXhsCoverTask, for example,
        // passes "coze/createXhsCover".
        val url = HttpService.getBaseUrl() + "/" + path
        val httpClient = HttpClientHolder

        val request = Request.Builder()
        request.url(url)

        // Unlike the form-encoded tasks, the parameter map is sent as a JSON object.
        val bodyBuilder = JsonRequestBody()
        bodyBuilder.setJson(GsonUtil.gson.toJson(params))
        request.post(bodyBuilder.toRequestBody())

        val responseStr = httpClient.execute(request.build())

        var resp: IBaseResp<HttpService.CozeExeModel>? = null
        if (!responseStr.isNullOrEmpty()) {
            try {
                val gson = GsonUtil.gson
                resp = gson.fromJson(responseStr, CozeExeRespType().type)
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
            resp.data = null
        }

        // Only a submission that is ok and still has data after verify goes on to the query step.
        if (resp.isOk() && resp.data != null) {
            // ret.first holds the query's error text and ret.second its result map.
            val ret = HttpService.queryCozeExecute(resp.data!!)
            // 配额超限时重试
            if (ret.first?.contains("err:quota exceeded for types: gps", true) == true
                && retries > 0) {
                runOnMain(RetryToast)
                DebugLog.debug("MyDebug", "重试提交请求")
                // Each resubmission lowers retries by one; starting at 2 allows at most two
                // resubmissions, and at 0 the quota error goes to SuccessCallback as a failure.
                HttpService.postWithRetry(path, params, retries - 1, callback)
            } else {
                runOnMain(SuccessCallback(callback, ret))
            }
        } else {
            runOnMain(FailureCallback(callback, resp))
        }
    }

}
