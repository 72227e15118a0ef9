/*
 * Loads and deletes role content rows through the shared DAO, matching rows to the given item and
 * the current user.
 */
package com.renlevex.app.activities.userrole.viewmodel

import app.db.access.DatabaseProvider
import app.manager.UserStore
import com.selladex.lib_base.base.BaseViewModel
import com.renlevex.app.activities.main.model.ItemInfoModel
import com.renlevex.app.db.model.RoleContentInfo

class UserRoleInfoViewModel : BaseViewModel() {


    /**
     * Rows are filtered by the item's pId, its id and the current user's id string; the result is
     * copied into a mutable list.
     */
    fun loadRoleContents(model: ItemInfoModel): MutableList<RoleContentInfo>{
        //条件加载。
        return DatabaseProvider.dao.queryRoleContents(model.pId, model.id, UserStore.getUserIdString()).toMutableList()
    }

    fun deleteRoleContent(item:RoleContentInfo) {
        DatabaseProvider.dao.deleteRoleContent(item)
    }

}
