/*
 * Saves the fetched user when success is set, then calls back with the flag and msg, using an
 * empty string when msg is null.
 */
package com.renlevex.app.net

import app.manager.UserStore
import com.renlevex.app.db.model.UserModel
import kotlin.jvm.internal.Ref

/**
 * 用户信息回调
 */

internal class UserInfoDelivery(
    private val success: Ref.BooleanRef,
    private val resultRef: Ref.ObjectRef<IBaseResp<UserModel>?>,
    private val callback: (Boolean, String?) -> Unit
) : () -> Unit {
    override fun invoke() {
        //数据刷新
        if (success.element) {
            // success is set only when data is non-null, so this unwrap holds.
            UserStore.saveUser(resultRef.element?.data!!)
        }
        //主线程回调
        callback.invoke(success.element, resultRef.element?.msg ?: "")
    }

}
