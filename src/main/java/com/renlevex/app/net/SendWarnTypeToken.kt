/*
 * Type token for IBaseResp<*>, also used by BindCodeTask when parsing its reply.
 */
package com.renlevex.app.net

import com.google.gson.reflect.TypeToken

internal class SendWarnTypeToken : TypeToken<IBaseResp<*>>()
