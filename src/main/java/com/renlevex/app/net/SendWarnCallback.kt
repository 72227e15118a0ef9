/*
 * Pairs a parsed generic IBaseResp with its callback so the pair can be posted to runOnMain.
 */
package com.renlevex.app.net

internal class SendWarnCallback(
    private val callback: (IBaseResp<*>) -> Unit,
    private val resp: IBaseResp<*>,
) : () -> Unit {
    override fun invoke() {
        callback(resp)
    }
}
