/*
 * Stand-in for Alipay's PayTask (com.alipay.sdk.app): a billing client, not rebuilt here. It
 * answers unpaid ("6001", the user left the payment); only a test's own call may set another
 * result status.
 */
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {

    /**
     * Unlike Alipay's payV2, this stub ignores both arguments and never opens a payment; it only
     * returns resultStatus.
     */
    fun payV2(orderInfo: String, showPayLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to resultStatus, "result" to "", "memo" to "")

    companion object {
        @JvmStatic
        var resultStatus = "6001"
    }
}
