/*
 * Carries the full generic type IBaseResp<ChatRespContent> for Gson to parse chat replies.
 */
package com.renlevex.app.net

import com.google.gson.reflect.TypeToken
import com.renlevex.app.activities.chat.model.ChatRespContent

internal class ChatRespType : TypeToken<IBaseResp<ChatRespContent>>()
