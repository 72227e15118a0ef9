package com.renlevex.app.net

import com.google.gson.reflect.TypeToken
import com.renlevex.app.activities.chat.model.ChatRespContent

/**
 * AI文本请求回调Token
 */
class AiTextRespToken : TypeToken<IBaseResp<ChatRespContent>>()
