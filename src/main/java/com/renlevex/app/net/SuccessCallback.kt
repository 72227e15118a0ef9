/*
 * Turns a queryCozeExecute pair into the three-argument callback, with success meaning the error
 * text is null or empty. For example, (null, map) gives (true, null, map), while ("err:x", null)
 * gives (false, "err:x", null).
 */
package com.renlevex.app.net

internal class SuccessCallback(
    private val callback: (Boolean, String?, HashMap<String, Any?>?) -> Unit,
    private val result: Pair<String?, HashMap<String, Any?>?>
) : () -> Unit {
    override fun invoke() {
        val msg = result.first
        val map = result.second
        callback.invoke(msg.isNullOrEmpty(), msg, map)
    }
}
