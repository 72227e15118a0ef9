/*
 * Sends an account-destroy POST and reports the outcome to a callback. invoke builds an empty form
 * body, waits for client.execute to return the body text, and parses it with
 * AccountDestroyRespToken. When the body is missing or cannot be parsed, it falls back to a
 * network-error IBaseResp. The final result goes into resultRef and is handed to
 * AccountDestroyDelivery through runOnMain, together with a success flag taken from verify().
 */
package com.renlevex.app.net

import app.cache.AppConfig
import app.cache.ShowToastTask
import app.cache.HttpClientHolder
import com.blankj.utilcode.util.NetworkUtils
import com.renlevex.app.db.model.UserModel
import kotlin.jvm.internal.Ref
import okhttp3.FormBody
import okhttp3.Request
import app.common.GsonUtil
import app.util.thread.runOnMain

/**
 * 账号注销请求服务
 */
class AccountDestroyer(
    private val callback: (Boolean, String?) -> Unit
) : () -> Unit {

    override fun invoke() {
        val client = HttpClientHolder
        val url = HttpService.getBaseUrl() + "/user/destroyAccount"
        val resultRef = Ref.ObjectRef<IBaseResp<UserModel>?>()

        //执行网络请求
        val params = HashMap<String, String>()
        val requestBuilder = Request.Builder().url(url)
        //构建 POST form body
        val formBuilder = FormBody.Builder()
        for (entry in params.entries) {
            formBuilder.add(entry.key, entry.value)
        }
        // No fields are ever added to the form, so the POST carries an empty form body.
        val request = requestBuilder.post(formBuilder.build()).build()
        //执行同步
        val responseBody = client.execute(request)
        //判断提取的结果
        var result: IBaseResp<UserModel>? = null
        // A null or empty body skips parsing, and a Gson exception is caught and printed, so in
        // both cases result stays null and the error branch below runs.
        if (!responseBody.isNullOrEmpty()) {
            try {
                //json对象转对象
                result = GsonUtil.gson.fromJson(responseBody, AccountDestroyRespToken().type)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (result == null) {
            // 1、不是服务器返回的数据；可能是网络链接
            val errorDisplay = Ref.ObjectRef<String>()
            errorDisplay.element = "网络或链接错误，请重试"

            // 没有网络时，在主线程执行 ShowToastTask
            var toastTask: ShowToastTask? = null
            // The toast task runs only when the device reports no connection.
            if (!NetworkUtils.isConnected()) {
                toastTask = ShowToastTask(errorDisplay.element)
                runOnMain(toastTask)
            }

            // 创建一个结果，返回到主线程时用来回调
            result = IBaseResp(
                AppConfig.errorCodeNetwork,
                errorDisplay.element
            )
        } else {
            //继续判断请求的结果是否正确
            if (!result.verify()) {
                // 2、是否请求错误
                result.data = null
            }
        }
        resultRef.element = result

        //切回到主线程
        runOnMain(
            AccountDestroyDelivery(
                callback,
                Ref.BooleanRef().apply {
                    // Success is whatever verify() reports for the final result, and that includes
                    // the fallback error result built above.
                    element = resultRef.element?.verify() ?: false
                },
                resultRef
            )
        )
    }

}
