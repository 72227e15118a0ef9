/*
 * Wraps two account actions: a VIP status check passed straight to HttpService, and logout, which
 * clears the stored user.
 */
package com.renlevex.app.activities.mine

import app.manager.UserStore
import com.selladex.lib_base.base.BaseViewModel
import com.renlevex.app.net.HttpService

class MineViewModel : BaseViewModel() {

    fun fetchUserInfo(
        call: (Boolean, String?) -> Unit
    ) {
        HttpService.checkVipStatus(call)
    }

    fun logout() {
        UserStore.clearUser()
    }
}
