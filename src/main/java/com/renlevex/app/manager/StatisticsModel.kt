package com.renlevex.app.manager

import common.json.base.util.GsonUtil
import com.selladex.lib_base.utils.IKeepAll

/**
 * 统计类型数据
 */
class StatisticsModel(var type: Int) : IKeepAll {
    var content = ""

    //AI创作数据
    class AiDataModel(var req: String? = "", var resp: String? = "") : IKeepAll {
        /**
         * Serializes both req and resp through the shared Gson instance.
         */
        fun toJson(): String {
            return GsonUtil.getGson().toJson(this)
        }
    }

}
