/*
 * Finishes an AI text request: it reads data and msg from resultRef, spends one chat count through
 * UserStore only when data is present, logs the elapsed time and passes msg and data to the
 * callback.
 */
package com.renlevex.app.net

import com.renlevex.app.activities.chat.model.ChatRespContent
import app.manager.UserStore
import kotlin.jvm.internal.Ref
import app.logging.DebugLog

/**
 * AI文本请求回调
 */

internal class AiTextDelivery(
    private val resultRef: Ref.ObjectRef<IBaseResp<ChatRespContent>?>,
    private val startTime: Ref.LongRef,
    private val callback: (String?, ChatRespContent?) -> Unit
) : () -> Unit {
    override fun invoke() {
        //取对象值，避免频繁调用 ObjRef
        var chatData = resultRef.element?.data
        var errorMsg = resultRef.element?.msg
        //调用成功就触发次数扣减
        if (chatData != null) {
            UserStore.consumeChatCount()
        }
        // Integer division truncates to whole seconds, so 2999 ms elapsed logs 2.
        DebugLog.debug(
            "MyDebug-耗时",
            "sendTemplateReq---->请求耗时：" + (System.currentTimeMillis() - startTime.element) / 1000 + "秒"
        )
        //刷新与回调触发
        callback.invoke(errorMsg, chatData)
    }

}
