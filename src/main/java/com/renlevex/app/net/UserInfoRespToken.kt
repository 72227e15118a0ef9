package com.renlevex.app.net

import com.google.gson.reflect.TypeToken
import com.renlevex.app.db.model.UserModel

/**
 * 用户信息响应解析类型
 */
internal class UserInfoRespToken : TypeToken<IBaseResp<UserModel>>()
