/*
 * Finishes a template-text request: UserStore.consumeChatCount runs only when resp carries data,
 * the elapsed time since start is logged, and callback gets msg and content, both null when resp
 * is null.
 */
package com.renlevex.app.net

import com.renlevex.app.activities.chat.model.ChatRespContent
import app.manager.UserStore
import app.logging.DebugLog

/**
 * 处理模板文本请求结果
 */
internal class ChatTemplateTextCallback(
    private val resp: IBaseResp<ChatRespContent>?,
    private val start: Long,
    private val callback: (msg: String?, content: ChatRespContent?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val msg: String? = resp?.msg
        val content: ChatRespContent? = resp?.data
        if (content != null) {
            UserStore.consumeChatCount()
        }
        // Integer division truncates, so 2,500 ms logs as 2 seconds.
        DebugLog.debug(
            "MyDebug-耗时",
            "sendTemplateText---->请求耗时：${(System.currentTimeMillis() - start) / 1000}秒"
        )
        callback(msg, content)
    }
}
