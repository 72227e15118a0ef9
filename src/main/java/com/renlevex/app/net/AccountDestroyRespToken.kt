package com.renlevex.app.net

import com.google.gson.reflect.TypeToken
import com.renlevex.app.db.model.UserModel

/**
 * 账号注销回调Model解析
 */
internal class AccountDestroyRespToken : TypeToken<IBaseResp<UserModel>>()
