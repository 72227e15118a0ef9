package com.renlevex.app.net

import com.google.gson.reflect.TypeToken
import com.renlevex.app.activities.main.model.ItemInfoModel

/**
 * 网络响应解析类型
 */
internal class ItemInfoResponseType : TypeToken<IBaseResp<List<ItemInfoModel>>>()
