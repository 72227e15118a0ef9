package com.renlevex.app.db.model

import com.selladex.lib_base.utils.IKeepAll

/**
 * 用户信息
 */
class UserModel : IKeepAll {
    var id: Integer = Integer(0)
    var aiImgNum = 0//AI创作次数
    var aiChatNum = 0//ai助手对话次数
    var aiWarnNum = 0//消息预警总数
    var maxLevelId = 0//最高的等级  1:普通   2:体验vip  3:vip
    var phone = ""
    var token: String? = null
    var wxid = ""
    var nickname = ""
    /**
     * -1 marks a time not yet set; the same holds for the two fields below.
     */
    var createTime: Long = -1L
    var updateTime: Long = -1L
    var levelEndTime: Long = -1L//等级过期时间
    var userCode = ""//用户的唯一编码
}
