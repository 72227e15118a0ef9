package com.renlevex.app.net

import app.core.AppManager
import common.toolkit.core.util.ToastUtil

/**
 * Shows a toast each time a quota-exceeded request is resent.
 */
internal object RetryLogRunnable : () -> Unit {
    override fun invoke() {
        val context = AppManager.context
        ToastUtil.show(context, "重试发送请求")
    }
}
