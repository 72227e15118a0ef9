/*
 * Fetches the current user with a POST to /user/info and delivers the outcome through
 * UserInfoDelivery. invoke sends an empty form body, waits on client.execute and parses the reply
 * with UserInfoRespToken. A missing or unparsable body becomes a network-error IBaseResp, and a
 * reply that fails verify() has its data cleared. Success then means only that data survived, and
 * UserInfoDelivery relies on this when it saves the user.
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
 * 用户信息加载任务
 */
class UserInfoLoader(
    private val callback: (Boolean, String?) -> Unit
) : () -> Unit {

    override fun invoke() {
        val client = HttpClientHolder
        val url = HttpService.getBaseUrl() + "/user/info"
        val resultRef = Ref.ObjectRef<IBaseResp<UserModel>?>()

        //走网络去拿
        val params = HashMap<String, String>()
        val requestBuilder = Request.Builder().url(url)
        //构建 POST form body
        val formBuilder = FormBody.Builder()
        for (entry in params.entries) {
            formBuilder.add(entry.key, entry.value)
        }
        // params is empty, so the POST carries a form body with no fields.
        requestBuilder.post(formBuilder.build())
        //执行网络请求
        val request = requestBuilder.build()
        val response = client.execute(request)
        //判断提取的结果
        var result: IBaseResp<UserModel>? = null
        // Parsing runs only on a non-empty body, and a thrown parse error is printed and ignored,
        // so result stays null.
        if (!response.isNullOrEmpty()) {
            try {
                //json对象转对象
                result = GsonUtil.gson.fromJson(response, UserInfoRespToken().type)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        //判断请求类型
        if (result == null) {
            // 1、不是服务器返回的数据；可能是网络链接
            val errorDisplay = Ref.ObjectRef<String>()
            errorDisplay.element = "网络或链接错误，请重试"

            // 没有网络时，在主线程执行 ShowToastTask
            var toastTask: ShowToastTask? = null
            // The toast task runs only when the device reports no connection, and it runs
            // asynchronously on the main thread.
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

        //切回到主线程，执行回调
        runOnMain(
            UserInfoDelivery(
                Ref.BooleanRef().apply {
                    // This is true only for a parsed reply that passed verify() and carries data,
                    // because a reply that failed verify() had its data set to null above.
                    element = resultRef.element?.data != null
                },
                resultRef, callback
            )
        )
    }

}
