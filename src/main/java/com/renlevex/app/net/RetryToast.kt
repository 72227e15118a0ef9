/*
 * Stateless task that shows a short toast meaning "retrying the request".
 */
package com.renlevex.app.net

import app.core.AppManager
import app.common.ToastUtil

internal object RetryToast : () -> Unit {
    override fun invoke() {
        val context = AppManager.context
        ToastUtil.showShort(context, "重试发送请求")
    }
}
