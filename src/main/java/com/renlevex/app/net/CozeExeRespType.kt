/*
 * Carries the full generic type IBaseResp<HttpService.CozeExeModel> for Gson to parse
 * execution-submit replies.
 */
package com.renlevex.app.net

import com.google.gson.reflect.TypeToken

internal class CozeExeRespType : TypeToken<IBaseResp<HttpService.CozeExeModel>>()
