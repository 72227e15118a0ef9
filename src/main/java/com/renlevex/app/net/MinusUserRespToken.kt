package com.renlevex.app.net

import com.google.gson.reflect.TypeToken

/**
 * /user/minus/1 回调Model解析
 */
internal class MinusUserRespToken : TypeToken<IBaseResp<*>>()
