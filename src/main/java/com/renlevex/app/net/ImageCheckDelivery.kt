package com.renlevex.app.net

import common.log.DebugLog
import com.renlevex.app.activities.chat.model.ChatRespContent
import app.manager.UserStore
import kotlin.jvm.internal.Ref

/**
 * 图片检查请求回调
 */

internal class ImageCheckDelivery(
    private val resultRef: Ref.ObjectRef<IBaseResp<ChatRespContent>?>,
    private val startTime: Ref.LongRef,
    private val callback: (String?, ChatRespContent?) -> Unit
) : () -> Unit {
    override fun invoke() {
        //取对象值，避免频繁调用 ObjRef
        var chatData = resultRef.value?.data
        var errorMsg = resultRef.value?.msg
        //调用成功就触发次数扣减
        if (chatData != null) {
            UserStore.consumeChatCount()
        }
        // Integer division by 1000 truncates; for example, 1500 ms is logged as 1 second.
        DebugLog.log(
            "MyDebug-耗时",
            "sendTemplateText---->请求耗时：" + (System.currentTimeMillis() - startTime.value) / 1000 + "秒"
        )
        //刷新与回调触发
        callback.invoke(errorMsg, chatData)
    }

}
