/*
 * Relays parent-item and item-info requests to the content repository and passes each result,
 * possibly null, straight to the caller's callback. Item lists are fetched by parent id and type.
 */
package com.renlevex.app.activities.main.viewmodel

import app.network.api.ContentRepository
import com.selladex.lib_base.base.BaseViewModel
import com.renlevex.app.activities.main.model.ItemInfoModel
import com.renlevex.app.activities.main.model.ItemParentModel

class UserRoleViewModel : BaseViewModel() {
    fun loadParentList(call: (List<ItemParentModel>?) -> Unit) {
       ContentRepository.fetchParentItems{call(it)}
    }

    fun loadItemList(
        pId: String,
        type: String,
        call: (List<ItemInfoModel>?) -> Unit
    ) {
        ContentRepository.fetchItemInfos(pId, type){call(it)}
    }
}
