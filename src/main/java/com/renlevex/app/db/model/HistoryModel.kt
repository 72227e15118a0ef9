package com.renlevex.app.db.model

import com.selladex.lib_base.utils.IKeepAll
import java.io.Serializable
import java.util.UUID

/**
 * 文章等的浏览记录
 */
class HistoryModel(var userId: String, var title: String = "",
                   var content: String = "", var localId: String = UUID.randomUUID().toString()
                   , var createTime: Long = System.currentTimeMillis()) : IKeepAll, Serializable {
}
