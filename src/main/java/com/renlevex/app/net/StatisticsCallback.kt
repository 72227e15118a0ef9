/*
 * Main-thread task that passes the statistics response to the caller's callback unchanged.
 */
package com.renlevex.app.net

internal class StatisticsCallback(
    private val callback: (IBaseResp<Any?>?) -> Unit,
    private val resp: IBaseResp<Any?>?
) : () -> Unit {
    override fun invoke() {
        callback.invoke(resp)
    }
}
