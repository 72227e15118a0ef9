/*
 * Wraps an API response's code, message and payload and reports success or validity. On the
 * timeout code, verify also shows a toast on the main thread and posts false to the login-status
 * event bus.
 */
package com.renlevex.app.net

import app.core.AppManager
import app.cache.AppConfig
import app.media.EventKeys
import com.jeremyliao.liveeventbus.LiveEventBus
import com.selladex.lib_base.net.IResp
import app.common.ToastUtil
import app.util.thread.runOnMain

/**
 * Response wrapper of the API: code, msg and data.
 */
class IBaseResp<T>(
    var code: Int = -1,
    var msg: String = ""
) : IResp {

    var data: T? = null

    override fun isOk(): Boolean {
        return code == IResp.OK_CODE
    }

    override fun verify(): Boolean {
        // Only defaultCode passes; every other code returns false, including errorCodeTimeout
        // after its side effects.
        if (code == AppConfig.defaultCode) {
            return true
        }

        if (code == AppConfig.errorCodeTimeout) {
            // 失效
            runOnMain {
                ToastUtil.showShort(AppManager.context, "登录过期，请重新登录!")
            }
            LiveEventBus.get<Boolean>(EventKeys.loginStatus).post(false)
        }
        return false
    }

}
