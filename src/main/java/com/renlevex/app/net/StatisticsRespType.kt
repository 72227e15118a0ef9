/*
 * Carries the generic type IBaseResp<*> for Gson to parse the statistics reply.
 */
package com.renlevex.app.net

import com.google.gson.reflect.TypeToken

internal class StatisticsRespType : TypeToken<IBaseResp<*>>()
