/*
 * Task that hands the parameter map to HttpService.postWithRetry for the coze/createXhsCover path
 * and routes the result through CoverResultHandler.
 */
package com.renlevex.app.net

import com.renlevex.app.activities.chat.model.ChatRespContent

internal class CreateXhsCoverTask(
    private val map: HashMap<String, String>,
    private val callback: (msg: String?, result: ChatRespContent?) -> Unit
) : () -> Unit {
    override fun invoke() {
        HttpService.postWithRetry("coze/createXhsCover", map, callback = CoverResultHandler(callback))
    }
}
