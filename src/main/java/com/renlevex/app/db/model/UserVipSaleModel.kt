/*
 * Holds the status of a VIP commission application, with apply time and remark.
 */
package com.renlevex.app.db.model

import com.selladex.lib_base.utils.IKeepAll

/**
 * vip返佣申请
 */
class UserVipSaleModel : IKeepAll {
    companion object {
        const val status_no_apply = 0//未申请
        const val status_applying = 1//申请中
        const val status_apply_ok = 2//通过
        const val status_apply_fail = 3//被拒绝
        const val status_no_support = 4//不支持
    }

    /**
     * Takes one of the status_ constants above; 0 means not applied.
     */
    var status = 0
    var applyTime: Long? = null
    var remark = ""//备注，拒绝原因
}
