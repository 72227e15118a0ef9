/*
 * Adds a shared set of headers to each request passing through this OkHttp interceptor. intercept
 * copies the request, appends every pair from buildHeaders and continues the chain. The user token
 * is read on every call, while device id, device info, app version and package name are computed
 * once and kept in companion fields shared by all instances.
 */
package app.cache

import android.os.Build
import app.core.AppManager
import app.manager.UserStore
import com.blankj.utilcode.util.AppUtils
import okhttp3.Interceptor
import okhttp3.Response
import app.logging.DebugLog

/**
 * 统一为所有网络请求添加自定义请求头的拦截器。header 内容由 [buildHeaders] 集中构建。
 */
class HeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // addHeader appends instead of replacing, so a same-named header already on the request is
        // sent alongside the new one.
        val builder = chain.request().newBuilder()
        // 将 buildHeaders 提供的键值对逐个追加到请求中
        buildHeaders().forEach { (key, value) ->
            builder.addHeader(key, value)
        }
        return chain.proceed(builder.build())
    }

    companion object {
        private var deviceId = ""
        private var deviceInfo = ""
        private var appVersion = ""
        private var appPackage = ""

        fun buildHeaders(): HashMap<String, String> {
            val params = HashMap<String, String>()
            // A missing token still sends mToken, with an empty value.
            val token = UserStore.getUserToken() ?: ""
            params["mToken"] = token
            //  设置设备 id
            if (deviceId.isEmpty()) {
                deviceId = AppManager.channel
            }
            params["deviceId"] = deviceId

            // 设置厂商信息
            if (deviceInfo.isEmpty()) {
                deviceInfo = "${Build.BRAND}_${Build.MODEL}"
            }
            params["deviceInfo"] = deviceInfo

            //  设置版本号
            if (appVersion.isEmpty()) {
                appVersion = AppUtils.getAppVersionName()
            }
            // dev is removed anywhere and in any case: version 1.2.0-dev is sent as
            // Android_1.2.0-.
            params["appVersion"] = "Android_${appVersion}".replace("dev", "", ignoreCase = true)
            params["platform"] = "Android"

            //  设置包名
            if (appPackage.isEmpty()) {
                appPackage = AppManager.context.packageName
            }
            params["appPackage"] = appPackage

            DebugLog.debug("MyDebug-OkHttp", params.toString())
            return params
        }
    }
}
