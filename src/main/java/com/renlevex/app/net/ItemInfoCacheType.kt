package com.renlevex.app.net

import com.google.gson.reflect.TypeToken
import com.renlevex.app.activities.main.model.ItemInfoModel

/**
 * 缓存数据解析类型
 */
internal class ItemInfoCacheType : TypeToken<IBaseResp<List<ItemInfoModel>>>()
