/*
 * Runs a finished account-destroy result through the caller's callback, passing the precomputed
 * success flag and the response message, which may be null.
 */
package com.renlevex.app.net

import com.renlevex.app.db.model.UserModel
import kotlin.jvm.internal.Ref

/**
 * 账号注销请求结果回调
 */

internal class AccountDestroyDelivery(
    private val callback: (Boolean, String?) -> Unit,
    private val success: Ref.BooleanRef,
    private val resultRef: Ref.ObjectRef<IBaseResp<UserModel>?>
) : () -> Unit {
    override fun invoke() {
        //主线程回调
        callback.invoke(success.element, resultRef.element?.msg)
    }

}
