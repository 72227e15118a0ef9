/*
 * Posted to the main thread after a chat send. It calls UserStore.consumeChatCount only when the
 * response carries data, then always passes the response on, even when it is null.
 */
package com.renlevex.app.net

import app.manager.UserStore
import com.renlevex.app.activities.chat.model.ChatRespContent

internal class SendChatCallback(
    private val resp: IBaseResp<ChatRespContent>?,
    private val callback: (IBaseResp<ChatRespContent>?) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (resp?.data != null) {
            UserStore.consumeChatCount()
        }
        callback.invoke(resp)
    }
}
