/*
 * Passes the success flag and the reply message to the caller, or 发送失败 ("send failed") when the
 * message is null.
 */
package com.renlevex.app.net

internal class SendSmsCodeCallback(
    private val callback: (Boolean, String) -> Unit,
    private val success: Boolean,
    private val resp: IBaseResp<Any?>?
) : () -> Unit {
    override fun invoke() {
        callback.invoke(success, resp?.msg ?: "发送失败")
    }
}
