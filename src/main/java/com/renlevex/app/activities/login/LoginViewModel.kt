/*
 * Wraps the HTTP login and SMS-code calls; login saves the returned user or clears the stored one,
 * then reports success and the server message.
 */
package com.renlevex.app.activities.login

import app.manager.UserStore
import com.selladex.lib_base.base.BaseViewModel
import com.renlevex.app.net.HttpService

class LoginViewModel : BaseViewModel() {

    fun login(phone: String, code: String, call: (Boolean, String?) -> Unit) {
        HttpService.loginWithSmsCode(phone, code) {
            val hasUser = it?.data?.let { user ->
                UserStore.saveUser(user)
                true
            } ?: run {
                UserStore.clearUser()
                false
            }
            call(hasUser, it?.msg)
        }
    }

    fun sendSmsCode(countryId: String, phone: String, call: (Boolean, String) -> Unit) {
        // Passes the callback straight through unchanged.
        HttpService.sendSmsCode(countryId, phone, call)
    }

}
