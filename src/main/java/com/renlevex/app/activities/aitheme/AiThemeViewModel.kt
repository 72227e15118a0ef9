/*
 * Passes calls from screens on to HttpService and the database. Each request method forwards its
 * params and callback unchanged, and the callback receives an error string or a ChatRespContent.
 * saveRole inserts a RoleContentInfo through the shared dao.
 */
package com.renlevex.app.activities.aitheme

import app.db.access.DatabaseProvider
import com.selladex.lib_base.base.BaseViewModel
import com.renlevex.app.activities.chat.model.ChatRespContent
import com.renlevex.app.db.model.RoleContentInfo
import com.renlevex.app.net.HttpService

class AiThemeViewModel : BaseViewModel() {

    fun searchAi(params: HashMap<String, String>, call: (error: String?, data: ChatRespContent?) -> Unit) {
        HttpService.sendSearchRequest(params, call)
    }

    fun generate(params: HashMap<String, String>, call: (error: String?, data: ChatRespContent?) -> Unit) {
        HttpService.sendTemplateReq(params, call)
    }

    fun saveRole(model: RoleContentInfo) {
        DatabaseProvider.dao.insertRoleContent(model)
    }
}
