/*
 * Adapts a cover callback to the three-argument result shape that postWithRetry reports. It wraps
 * each result in a CoverResultDispatch and runs it on the main thread, so the caller's callback
 * never runs on the worker thread.
 */
package com.renlevex.app.net

import com.renlevex.app.activities.chat.model.ChatRespContent
import app.util.thread.runOnMain

internal class CoverResultHandler(
    private val callback: (msg: String?, result: ChatRespContent?) -> Unit
) : (Boolean, String?, HashMap<String, Any?>?) -> Unit {
    override fun invoke(success: Boolean, msg: String?, map: HashMap<String, Any?>?) {
        postResult(success, msg, map)
    }

    private fun postResult(
        success: Boolean,
        msg: String?,
        map: HashMap<String, Any?>?
    ) {
        runOnMain(
            CoverResultDispatch(success, map, callback, msg!!)
        )
    }
}
