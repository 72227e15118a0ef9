/*
 * Holds a typed statistics entry with text content; the nested AI request/response pair serializes
 * itself with Gson.
 */
package com.renlevex.app.manager

import com.selladex.lib_base.utils.IKeepAll
import app.common.GsonUtil

/**
 * 统计类型数据
 */
class StatisticsModel(var type: Int) : IKeepAll {
    var content = ""

    //AI创作数据
    class AiDataModel(var req: String? = "", var resp: String? = "") : IKeepAll {
        fun toJson(): String {
            return GsonUtil.gson.toJson(this)
        }
    }

}
