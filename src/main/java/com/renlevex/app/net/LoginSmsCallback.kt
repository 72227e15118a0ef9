/*
 * Holds a login response and its callback so runOnMain can deliver the pair.
 */
package com.renlevex.app.net

import com.renlevex.app.db.model.UserModel

internal class LoginSmsCallback(
    private val callback: (IBaseResp<UserModel>) -> Unit,
    private val resp: IBaseResp<UserModel>,
) : () -> Unit {
    override fun invoke() {
        callback(resp)
    }
}
