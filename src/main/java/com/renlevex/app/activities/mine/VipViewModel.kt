/*
 * Loads purchasable goods and creates pay orders through HttpService, turning failures into short
 * toasts. loadGoods calls back only on success, while payOrder always calls back, with null when
 * no order data arrived.
 */
package com.renlevex.app.activities.mine

import android.content.Context
import app.core.AppManager
import com.selladex.lib_base.base.BaseViewModel
import com.renlevex.app.activities.mine.model.PayModel
import com.renlevex.app.db.model.GoodModel
import com.renlevex.app.net.HttpService
import app.common.ToastUtil

class VipViewModel : BaseViewModel() {

    fun loadGoods(
        mContext: Context,
        call: (List<GoodModel>) -> Unit
    ) {
        HttpService.fetchGoodList(false) { it, msg ->
            if (it == null) {
                ToastUtil.showShort(mContext, msg)
            } else {
                call.invoke(it)
            }
        }
    }

    fun payOrder(goodId: String, payType: String, call: (PayModel?) -> Unit) {
        HttpService.createPayOrder(goodId, payType) {
            val payModel = it?.data
            if (payModel == null) {
                // Falls back to a fixed text when the response or its msg is null, and toasts with
                // the app-wide context rather than a caller's.
                ToastUtil.showShort(AppManager.context, it?.msg ?: "请求失败")
            }
            call.invoke(payModel)
        }
    }

}
