/*
 * Carries the generic type IBaseResp<ChatRespContent> so Gson can deserialize the nested payload.
 */
package com.renlevex.app.net

import com.renlevex.app.activities.chat.model.ChatRespContent
import com.google.gson.reflect.TypeToken

internal class ChatTemplateTextTypeToken : TypeToken<IBaseResp<ChatRespContent>>()
