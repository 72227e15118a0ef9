package com.renlevex.app.net

import com.google.gson.reflect.TypeToken
import com.renlevex.app.activities.chat.model.ChatRespContent

/**
 * 图片检查请求回调Token
 */
class ImageCheckRespToken : TypeToken<IBaseResp<ChatRespContent>>()
