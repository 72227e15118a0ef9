/*
 * Passes whatever result the loader stored in resultRef, whether cached, fresh or fallback,
 * straight to the callback without inspecting it.
 */
package com.renlevex.app.net

import com.renlevex.app.activities.main.model.ItemInfoModel
import kotlin.jvm.internal.Ref

/**
 * 条目信息回调执行器
 */

internal class ItemInfoCallbackRunner(
    private val callback: (IBaseResp<List<ItemInfoModel>>?) -> Unit,
    private val resultRef: Ref.ObjectRef<IBaseResp<List<ItemInfoModel>>?>
) : () -> Unit {
    override fun invoke() {
        //执行回调
        callback.invoke(resultRef.element)
    }
}
