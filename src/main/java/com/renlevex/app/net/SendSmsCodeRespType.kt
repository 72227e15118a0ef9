/*
 * Carries the generic type IBaseResp<*> for Gson to parse the SMS-code reply.
 */
package com.renlevex.app.net

import com.google.gson.reflect.TypeToken

internal class SendSmsCodeRespType : TypeToken<IBaseResp<*>>()
