/*
 * Hands the stored /user/minus/1 result, possibly a fallback error, unchanged to the callback.
 */
package com.renlevex.app.net

import kotlin.jvm.internal.Ref

internal class MinusUserDelivery(
    private val callback: (IBaseResp<*>?) -> Unit,
    private val resultRef: Ref.ObjectRef<IBaseResp<*>?>
) : () -> Unit {
    override fun invoke() {
        //执行回调
        callback.invoke(resultRef.element)
    }

}
