/*
 * Reports an upload exception to callback as false plus a message that embeds e.message.
 */
package com.renlevex.app.net

internal class UploadErrorCallback(
    private val callback: (Boolean, String) -> Unit,
    private val e: Exception,
) : () -> Unit {
    override fun invoke() {
        callback(false, "异常:${e.message}")
    }
}
