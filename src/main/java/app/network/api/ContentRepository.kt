/*
 * Wraps HttpService calls and reduces each response to its data list. The callback gets that data
 * when the response reports ok, and null otherwise. Three of the four fetches also show the server
 * message as a short toast on failure, while fetchItemConfigs reports failure with no toast.
 */
package app.network.api

import app.core.AppManager
import app.common.ToastUtil
import com.renlevex.app.activities.aitheme.model.AiTextCreateModel
import com.renlevex.app.activities.main.model.ItemInfoConfig
import com.renlevex.app.activities.main.model.ItemInfoModel
import com.renlevex.app.activities.main.model.ItemParentModel
import com.renlevex.app.net.HttpService

/**
 * Content data source backed by the remote API.
 */
object ContentRepository {
    fun fetchAiTexts(
        call: (List<AiTextCreateModel>?) -> Unit
    ) {
        HttpService.fetchAiTextTemplates { response ->
            if (response?.isOk() == true) {
                call(response.data)
            } else {
                // The toast uses AppManager's context, so attachApplication must already have run;
                // a null response passes a null message.
                ToastUtil.showShort(AppManager.context, response?.msg)
                call(null)
            }
        }
    }

    fun fetchParentItems(call: (List<ItemParentModel>?) -> Unit) {
        HttpService.fetchItemParents { response ->
            if (response?.isOk() == true) {
                call(response.data)
            } else {
                ToastUtil.showShort(AppManager.context, response?.msg)
                call(null)
            }
        }
    }

    fun fetchItemConfigs(
        childId: String,
        loadSubItems: Boolean,
        call: (List<ItemInfoConfig>?) -> Unit
    ) {
        // Applies the same ok check through takeIf: a null response, null data or a failed status
        // all yield null.
        HttpService.fetchItemInfoConfig(childId, loadSubItems) { response ->
            call(response?.data?.takeIf { response.isOk() })
        }
    }

    fun fetchItemInfos(
        pId: String,
        type: String,
        call: (List<ItemInfoModel>?) -> Unit
    ) {
        HttpService.fetchItemInfos(pId, type) { response ->
            if (response?.isOk() == true) {
                call(response.data)
            } else {
                ToastUtil.showShort(AppManager.context, response?.msg)
                call(null)
            }
        }
    }
}
