/*
 * Deferred task that reports a failed submission to the result callback as (false, server message,
 * null).
 */
package com.renlevex.app.net

internal class FailureCallback(
    private val callback: (Boolean, String?, HashMap<String, Any?>?) -> Unit,
    private val resp: IBaseResp<HttpService.CozeExeModel>
) : () -> Unit {
    override fun invoke() {
        callback.invoke(false, resp.msg, null)
    }
}
